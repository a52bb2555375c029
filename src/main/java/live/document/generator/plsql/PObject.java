/*
 * One cache entry: the extracted PL/SQL objects and the md5 of the source they came from. fileName
 * is excluded from JSON, so it is set only on entries created with put in the current run.
 */
package live.document.generator.plsql;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import live.document.plsqlscanner.PlSqlObject;

public class PObject {
	@JsonIgnore
	private String fileName;
	
	/**
	 * Starts as an empty list so PlSqlExplainedCache.put can add to it directly.
	 */
	private List<PlSqlObject> plSqlObjects = new ArrayList<>();
	private String md5;

	public String getFileName() {
		return fileName;
	}

	public List<PlSqlObject> getPlSqlObjects() {
		return plSqlObjects;
	}

	public String getMd5() {
		return md5;
	}

	@JsonIgnore
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setPlSqlObjects(List<PlSqlObject> plSqlObjects) {
		this.plSqlObjects = plSqlObjects;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
