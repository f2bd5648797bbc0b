/*
 * Converts category metadata between JSON files and model objects, using one shared Gson instance.
 * readCategories and readFiles go through a single reader, which turns a null path, a path that is
 * not a regular file, or an I/O or parse failure into null after logging it. save writes a
 * category's id and file list, and its I/O errors reach the caller.
 */
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.securitycoverage.model.Category;
import com.securitycoverage.model.CategoryBackupSetFile;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes the metadata files of categories: backupSetMetadata.json lists the categories,
 * and "<id>categoryMetadata.json" the files of one category.
 */
public final class CategoryFiles {

    private static final Logger LOGGER = LogManager.getLogger(CategoryFiles.class);
    private static final Gson GSON = new Gson();

    /**
     * The format of a category metadata file.
     */
    private static class CategoryMetadata {
        int id;
        List<CategoryBackupSetFile> files;
    }

    /**
     * Null for a null, missing or unreadable file.
     */
    public static List<Category> readCategories(File metadataFile) {
        return read(metadataFile, new TypeToken<List<Category>>() { }.getType());
    }

    /**
     * Null for a null, missing or unreadable file.
     */
    public static List<CategoryBackupSetFile> readFiles(File metadataFile, Category category) {
        CategoryMetadata metadata = read(metadataFile, CategoryMetadata.class);
        return metadata == null ? null : metadata.files;
    }

    public static void save(List<CategoryBackupSetFile> files, int categoryId, File metadataFile) throws IOException {
        CategoryMetadata metadata = new CategoryMetadata();
        metadata.id = categoryId;
        metadata.files = files;
        // newBufferedWriter with no options creates the file or truncates an existing one, so the
        // previous list is replaced entirely.
        try (Writer writer = Files.newBufferedWriter(metadataFile.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(metadata, writer);
        }
    }

    private static <T> T read(File metadataFile, Type type) {
        if (metadataFile == null || !metadataFile.isFile()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(metadataFile.toPath(), StandardCharsets.UTF_8)) {
            // The type argument lets this one method read both a plain list of categories and a
            // CategoryMetadata object.
            return GSON.fromJson(reader, type);
        } catch (IOException | JsonParseException ex) {
            LOGGER.warn("Could not read {}", metadataFile, ex);
            return null;
        }
    }
}
