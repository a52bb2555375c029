package live.document.generator.export.neo4j;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collects the written CSV files and index statements into import_shell.sh and
 * create-index.cypher.
 */
public class ImportShellBuilder {
    private final List<String> importOptions = new ArrayList<>();
    private final List<String> cyphers = new ArrayList<>();

    public void appendNode(String label, String file) {
        importOptions.add(String.format("--nodes=%s=%s", label, file));
    }

    public void appendRelation(String type, String file) {
        importOptions.add(String.format("--relationships=%s=%s", type, file));
    }

    public void appendCypher(String statement) {
        cyphers.add(statement);
    }

    /**
     * A script that loads every CSV, run from the folder that holds them, into the database named
     * by its first argument (default neo4j).
     */
    public String buildShell() {
        StringBuilder shell = new StringBuilder("#!/usr/bin/env bash\n")
                .append("cd \"$(dirname \"$0\")\"\n")
                .append("neo4j-admin database import full \"${1:-neo4j}\" --array-delimiter=\";\" --multiline-fields=true");
        for (String option : importOptions) {
            shell.append(" \\\n    ").append(option);
        }
        return shell.append("\n").toString();
    }

    public String buildCypher() {
        return cyphers.stream()
                .map(c -> c.trim().endsWith(";") ? c.trim() : c.trim() + ";")
                .collect(Collectors.joining("\n", "", cyphers.isEmpty() ? "" : "\n"));
    }
}
