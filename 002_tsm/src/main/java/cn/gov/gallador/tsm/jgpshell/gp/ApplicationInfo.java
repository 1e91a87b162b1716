package cn.gov.gallador.tsm.jgpshell.gp;

/**
 * An application on the card, as a GET STATUS answer lists it.
 */
public class ApplicationInfo {
	public enum Status {
		OK, LOCKED, TERMINATION
	}

	public enum Type {
		SE, SD, LOADFILE, APP
	}

	private String aid;
	private Type type;
	private Status status;
	private String sta;

	public String getAid() { return aid; }
	public void setAid(String aid) { this.aid = aid; }
	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }
	public Status getStatus() { return status; }
	public void setStatus(Status status) { this.status = status; }
	/** The life-cycle state byte, in decimal. */
	public String getSta() { return sta; }
	public void setSta(String sta) { this.sta = sta; }
}
