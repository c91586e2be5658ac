/*
 * Plain bean for one naming rule: a type, a list of codes, a fixed text value, a join symbol and
 * the id of the owning scheme. No field is checked or given a default, so each getter returns null
 * until its setter has been called.
 */
package kd.fi.bcm.formplugin.intergration.vo;

import java.util.List;

/**
 * Naming rule of an exported file or sheet, as cached in JSON on the scheme.
 */
public class RpaFileModel {
	private String type;
	private List<String> codeList;
	private String textvalue;
	private String joinsymbol;
	private Long rpascheme;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getCodeList() {
		return codeList;
	}

	public void setCodeList(List<String> codeList) {
		this.codeList = codeList;
	}

	public String getTextvalue() {
		return textvalue;
	}

	public void setTextvalue(String textvalue) {
		this.textvalue = textvalue;
	}

	public String getJoinsymbol() {
		return joinsymbol;
	}

	public void setJoinsymbol(String joinsymbol) {
		this.joinsymbol = joinsymbol;
	}

	public Long getRpascheme() {
		return rpascheme;
	}

	public void setRpascheme(Long rpascheme) {
		this.rpascheme = rpascheme;
	}
}
