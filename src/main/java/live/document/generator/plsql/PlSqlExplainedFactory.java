/*
 * Builds a combined PlSqlExplained from directories of SQL files. buildByDirs resolves each
 * non-blank module under projectRoot and calls parse, which runs a CachedSqlFileParser over every
 * file listed by sqlFileEnumerator, tags each procedure with the module and a relative file name,
 * and hands each file's result to a receiver. The cache of each directory is saved after all its
 * files are parsed. A null parser or enumerator falls back to StandSqlParser and
 * FileUtils::findSqlFiles.
 */
package live.document.generator.plsql;

import com.happy3w.java.ext.StringUtils;
import com.happy3w.toolkits.utils.StepAction;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import live.document.generator.utils.FileUtils;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.SqlParser;
import live.document.plsqlscanner.StandSqlParser;

import lombok.Builder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
public class PlSqlExplainedFactory {
	private static final Logger log = LoggerFactory.getLogger(PlSqlExplainedFactory.class);

	private final SqlParser coreSqlParser;
	private final Function<String, List<String>> sqlFileEnumerator;
	private final String cacheDir;
	private final String projectRoot;

	public PlSqlExplainedFactory(SqlParser coreSqlParser, Function<String, List<String>> sqlFileEnumerator,
								 String cacheDir, String projectRoot) {
		this.coreSqlParser = coreSqlParser == null ? new StandSqlParser() : coreSqlParser;
		this.sqlFileEnumerator = sqlFileEnumerator == null ? FileUtils::findSqlFiles : sqlFileEnumerator;
		this.cacheDir = cacheDir;
		this.projectRoot = projectRoot;
	}

	public PlSqlExplained buildByDirs(List<String> plsqlModules) {
		PlSqlExplained plSqlExplained = new PlSqlExplained();

		plsqlModules.stream()
				.filter(StringUtils::hasText)
				.forEach(module -> {
					// The path is absolute and normalized so cutting its length plus one strips
					// the directory and separator, assuming the enumerator returns paths under it:
					// "/p/db" and "/p/db/pkg/a.sql" give "pkg/a.sql".
					String sqlsPath = Paths.get(projectRoot, module).toAbsolutePath().normalize().toString();
					parse(
							sqlsPath, module,
							fileName -> fileName.substring(sqlsPath.length() + 1),
							plSqlExplained::combine
					);
				});

		return plSqlExplained.regular();
	}

	public void parse(String sqlsPath, String module,
					  Function<String, String> fileNameGenerator, Consumer<PlSqlExplained> resultReceiver
	) {
		// Each directory gets its own cache file derived from its absolute path.
		CachedSqlFileParser sqlParser = CachedSqlFileParser.createParser(sqlsPath, cacheDir, coreSqlParser);
		List<String> sqlFiles = sqlFileEnumerator.apply(sqlsPath);
		// Files are parsed in parallel, so resultReceiver may be called from several threads at
		// once.
		wrapperFiles(sqlFiles).forEach(sqlFile -> {
			PlSqlExplained newExplained = sqlParser.parse(sqlFile, null);
			newExplained.allProcedure().forEach(p -> {
				p.setModule(module);
				p.setFileName(fileNameGenerator.apply(sqlFile));
			});
			resultReceiver.accept(newExplained);
		});

		// save() works because createParser loaded this path, which set the cache file unless the
		// path was a directory.
		sqlParser.save();
	}

	private Stream<String> wrapperFiles(List<String> sqlFiles) {
		long totalSqlSize = sqlFiles.size();

		log.info("Sql files: " + totalSqlSize);
		StepAction<String> logAction = new StepAction<>(500, (step, file) -> {
			log.info(String.format("%d/%d - read: %s", step, totalSqlSize, file));
		});

		// parallel() applies to the whole pipeline, so the peek progress counting also runs on
		// several threads.
		return sqlFiles.stream().peek(f -> logAction.increase(f)).parallel();
	}
}
