package io.moderne.cli.recipe;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;

/**
 * A data table kept in a run directory as {@code <name>.json}: its descriptor and its rows, each row
 * an object keyed by column name in column order.
 */
public class StoredDataTable {
    private static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            // A row type's columns are its declared fields, getters or not.
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private final Path file;

    public StoredDataTable(Path runDir, String name) {
        this.file = runDir.resolve(name + ".json");
    }

    /**
     * Rows may be maps or row objects; only the descriptor's columns are kept.
     */
    @SneakyThrows
    public void store(DataTableDescriptor descriptor, List<?> rows) {
        List<Map<String, Object>> rowData = new ArrayList<>(rows.size());
        for (Object row : rows) {
            Map<?, ?> values = mapper.convertValue(row, Map.class);
            Map<String, Object> columns = new LinkedHashMap<>();
            for (ColumnDescriptor column : descriptor.getColumns()) {
                columns.put(column.getName(), values.get(column.getName()));
            }
            rowData.add(columns);
        }
        mapper.writeValue(file.toFile(), new Stored(descriptor, rowData));
    }

    public DataTableDescriptor getDescriptor() {
        return read().descriptor();
    }

    public List<Map<String, Object>> getRowData() {
        return read().rows();
    }

    @SneakyThrows
    private Stored read() {
        return mapper.readValue(file.toFile(), Stored.class);
    }

    private record Stored(DataTableDescriptor descriptor, List<Map<String, Object>> rows) {
    }
}
