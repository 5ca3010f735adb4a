package io.moderne.cli.modjava.commands.study;

import io.moderne.cli.recipe.StoredDataTable;

import java.util.Properties;

import lombok.Value;

/**
 * A data table of one repository; its properties name the repository's origin, path, branch and
 * partitionName.
 */
@Value
public class RepositoryStoredDataTable {
    StoredDataTable table;
    Properties properties;
}
