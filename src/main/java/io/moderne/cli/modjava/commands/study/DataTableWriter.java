package io.moderne.cli.modjava.commands.study;

/**
 * Writes the rows of one repository's data table somewhere.
 */
public interface DataTableWriter {
    void writeTable(RepositoryStoredDataTable repositoryDataTable);
}
