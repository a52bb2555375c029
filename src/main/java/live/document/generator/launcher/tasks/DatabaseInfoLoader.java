/*
 * Builds the database-info task output by reading a DatabaseInfo from an optional JSON file, then
 * widening its configured white lists with the procedures and tables found in the explained PL/SQL
 * and, when given, in the business database definition. loadDatabaseInfo runs the file read first
 * and then adaptWhiteList. That second step edits the loaded sets in place and returns the same
 * object. A blank path or a missing file gives an empty DatabaseInfo whose null lists are left
 * untouched.
 */
package live.document.generator.launcher.tasks;

import com.happy3w.task.composer.TaskData;

import java.io.File;
import java.util.Set;

import live.document.generator.db.BusinessDatabaseDefinition;
import live.document.generator.db.DatabaseInfo;
import live.document.generator.launcher.TaskLauncher.Outputs;
import live.document.generator.utils.JsonUtil;
import live.document.plsqlscanner.PlSqlExplained;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseInfoLoader {

    private static final Logger log = LoggerFactory.getLogger(DatabaseInfoLoader.class);

    /**
     * Task-data key under which loadDatabaseInfo publishes its result for later tasks.
     */
    public static final String DatabaseInfo = "database-info";

    public static @TaskData(DatabaseInfo) DatabaseInfo loadDatabaseInfo(
            @TaskData("databaseInfoPath") String databaseInfoPath,
            @TaskData(Outputs.ExplainedSql) PlSqlExplained plSqlExplained,
            @TaskData(BusinessDatabaseDefLoader.BizDataBaseDef) BusinessDatabaseDefinition businessDatabaseDefinition
    ){
        DatabaseInfo databaseInfo = loadDatabaseInfoFromFile(databaseInfoPath);
        return adaptWhiteList(databaseInfo, plSqlExplained, businessDatabaseDefinition);
    }

    private static DatabaseInfo loadDatabaseInfoFromFile(String databaseInfoPath){
        // A null or empty path skips the file check entirely. A path naming no file is only
        // logged, so both cases return a fresh DatabaseInfo.
        if(databaseInfoPath != null && !databaseInfoPath.isEmpty()){
            File configFile = new File(databaseInfoPath);
            if(configFile.exists()){
                return JsonUtil.readValue(configFile, DatabaseInfo.class);
            } else {
                log.error("Config file is not exist:" + databaseInfoPath);
            }
        }
        return new DatabaseInfo();
    }

    // Only white lists that are configured and non-empty are extended with the known procedures and tables
    private static DatabaseInfo adaptWhiteList(DatabaseInfo databaseInfo, PlSqlExplained plSqlExplained,
                                               BusinessDatabaseDefinition businessDatabaseDefinition){
        Set<String> procedureWhiteList = databaseInfo.getProceduresWhiteList();
        if(procedureWhiteList != null && !procedureWhiteList.isEmpty()){
            // Adds through the set returned by the getter, so the set must accept add and the
            // change lands in databaseInfo itself.
            plSqlExplained.allProcedure().forEach(p->procedureWhiteList.add(p.getFullName()));
            // The business definition is optional here, unlike plSqlExplained, which is used
            // without a null check.
            if (businessDatabaseDefinition != null) {
                businessDatabaseDefinition.allBusiness().forEach(bd -> bd.allProcedures().forEach(procedureWhiteList::add));
            }
        }

        Set<String> tableWhiteList = databaseInfo.getTablesWhiteList();
        if(tableWhiteList != null && !tableWhiteList.isEmpty()){
            plSqlExplained.getAllTables().forEach(tableWhiteList::add);
            if (businessDatabaseDefinition != null) {
                businessDatabaseDefinition.allBusiness().forEach(bd -> bd.allTables().forEach(tableWhiteList::add));
            }
        }
        return databaseInfo;
    }
}
