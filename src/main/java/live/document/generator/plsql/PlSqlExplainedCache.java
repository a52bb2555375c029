/*
 * Keeps parse results in a map from key to PObject, validated by md5, and persists that map as
 * JSON. load merges a file's entries into the map and remembers that file; save(path) writes and
 * remembers its target; save() rewrites the remembered file. get rebuilds a fresh PlSqlExplained
 * only when the stored md5 matches.
 */
package live.document.generator.plsql;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import live.document.generator.utils.JsonUtil;
import live.document.plsqlscanner.PlSqlExplained;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlSqlExplainedCache {
	private static Logger logger = LoggerFactory.getLogger(PlSqlExplainedCache.class);

	/**
	 * Part of every cache file path, so changing it makes earlier cache files go unread.
	 */
	public static final String CACHE_VERSION = "v6";
	private Map<String, PObject> pObjMap;
	private File cacheFile;

	public PlSqlExplainedCache() {
		this(new ConcurrentHashMap<>());
	}

	public PlSqlExplainedCache(Map<String, PObject> pObjMap) {
		this.pObjMap = pObjMap;
	}

	public void load(Path cachePath) {
		File cacheFilePath = cachePath.toFile();
		// For a directory, cacheFile stays unset, so a later save() throws.
		if (cacheFilePath.isDirectory()) {
			logger.error("{} is a directory!", cacheFilePath.getAbsolutePath());
			return;
		}

		cacheFile = cacheFilePath;
		// A missing file leaves the map as it is but cacheFile is already set, so save() will
		// create it.
		if (cacheFilePath.exists()) {
			try {
				String json = Files.readAllLines(cacheFilePath.toPath()).stream()
						.collect(Collectors.joining(System.lineSeparator()));
				Map<String, PObject> loadedData = JsonUtil.readValue(json,
						new TypeReference<HashMap<String, PObject>>() {
						});
				// Merges rather than replaces: entries loaded from the file overwrite same keys,
				// others already in the map remain.
				pObjMap.putAll(loadedData);
				logger.info("Finished load cache from:{}", cacheFile.getAbsolutePath());
			} catch (Exception e) {
				logger.error("Failed to load cache from " + cachePath, e);
				//再次读取时，有可能文件解析错误，那么按照没有缓存的方式运行也没有问题
			}
		}
	}

	public void save(Path cachePath) {
		File file = cachePath.toFile();
		JsonUtil.writeValue(file, pObjMap);
		cacheFile = file;
	}

	public void save() {
		if (cacheFile == null) {
			throw new IllegalArgumentException("Please call save(cachePath) first.");
		}
		JsonUtil.writeValue(cacheFile, pObjMap);
	}

	/**
	 * Returns null when the key is absent or its md5 differs; on a match a new PlSqlExplained is
	 * built by passing each stored object to accept.
	 */
	public PlSqlExplained get(String key, String md5) {
		PObject pObject = pObjMap.get(key);
		if (pObject == null) {
			return null;
		}

		if (pObject.getMd5().equals(md5)) {
			PlSqlExplained explained = new PlSqlExplained();
			pObject.getPlSqlObjects().forEach(o -> explained.accept(o));
			return explained;
		} else {
			return null;
		}
	}

	public void put(String key, String md5, PlSqlExplained explained) {
		PObject pObject = new PObject();
		// When key and md5 are equal, as in the statement cache, no file name is stored.
		if (!Objects.equals(key, md5)) {
			pObject.setFileName(key);
		}
		pObject.getPlSqlObjects().addAll(explained.getPlSqlObjects());
		pObject.setMd5(md5);

		pObjMap.put(key, pObject);
	}

	/**
	 * A null cacheDir falls back to java.io.tmpdir. Example: cacheDir "/c" and identity
	 * "D:\proj/sql" become "D.proj.sql", giving "/c/D.proj.sql/v6.plsqlExplained".
	 */
	public static Path createCacheFileName(String cacheDir, String cacheIdentity) {
		String tmpPath;
		if (cacheDir != null) {
			tmpPath = cacheDir;
		} else {
			tmpPath = System.getProperty("java.io.tmpdir");
		}
		return Paths.get(tmpPath,
				cacheIdentity.replace("/", ".").replace("\\", ".").replace(":", ""),
				CACHE_VERSION + ".plsqlExplained"
		);
	}
}
