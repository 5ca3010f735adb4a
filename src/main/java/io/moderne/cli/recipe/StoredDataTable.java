package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.dorlerio.config.DataTableDescriptor;

public class StoredDataTable {
    public StoredDataTable(Path runDir, String name) {
    }

    public void store(DataTableDescriptor descriptor, List<?> rows) {
        throw new UnsupportedOperationException("not yet");
    }

    public DataTableDescriptor getDescriptor() {
        throw new UnsupportedOperationException("not yet");
    }

    public List<Map<String, Object>> getRowData() {
        throw new UnsupportedOperationException("not yet");
    }
}
