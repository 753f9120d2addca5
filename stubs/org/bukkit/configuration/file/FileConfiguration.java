// Stand-in for the Bukkit API (none can be had here): a plug-in's config.yml as its top-level keys,
// read and written by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values = new LinkedHashMap<>();

	private static Yaml yaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setSplitLines(false);
		return new Yaml(options);
	}

	public void load(File file) {
		try {
			// A missing file leaves the values as they were, unlike Bukkit's load(File), which
			// throws FileNotFoundException.
			Map<String, Object> read = file.exists() ? yaml().load(Files.readString(file.toPath())) : null;
			if (read != null) {
				values.putAll(read);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void save(File file) {
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), yaml().dump(values));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The path is taken as one top-level key, dots included, unlike Bukkit, which splits a path at
	 * dots into nested sections.
	 */
	public void set(String path, Object value) {
		values.put(path, value);
	}

	public boolean isList(String path) {
		return values.get(path) instanceof List;
	}

	public boolean isBoolean(String path) {
		return values.get(path) instanceof Boolean;
	}

	// Any number: the plug-in's own default for a double is written as the whole number 2.
	public boolean isDouble(String path) {
		return values.get(path) instanceof Number;
	}

	public boolean isString(String path) {
		return values.get(path) instanceof String;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (values.get(path) instanceof List<?> read) {
			for (Object item : read) {
				list.add(String.valueOf(item));
			}
		}
		return list;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}

	public double getDouble(String path) {
		return values.get(path) instanceof Number number ? number.doubleValue() : 0;
	}

	public String getString(String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}
}
