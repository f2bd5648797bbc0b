/*
 * Writes a header line and then each row as one UTF-8 CSV line; if the file cannot be written, it
 * logs the error and returns false.
 */
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes CSV files: cells with a comma, a quote or a line break are quoted, lines end with CRLF.
 */
public final class CsvWriter {

    private static final Logger LOGGER = LogManager.getLogger(CsvWriter.class);

    /**
     * False on failure.
     */
    public static boolean write(File file, String[] headers, String[][] rows) {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(line(headers));
            for (String[] row : rows) {
                writer.write(line(row));
            }
            return true;
        } catch (IOException ex) {
            LOGGER.warn("Could not write {}", file, ex);
            return false;
        }
    }

    private static String line(String[] cells) {
        return Arrays.stream(cells).map(CsvWriter::quote).collect(Collectors.joining(",", "", "\r\n"));
    }

    /**
     * (?s) lets the dot match line breaks, so a cell with an inner newline is still matched.
     * Example: a"b becomes "a""b" and x,y becomes "x,y", while plain text stays unquoted.
     */
    private static String quote(String cell) {
        return cell.matches("(?s).*[\",\r\n].*") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell;
    }
}
