package nbcb.cfca.sadk.envelope;

/**
 * Two session kinds, each with a numeric type code and a bracketed label.
 */
public enum SessionEncryptMode {
	JSOFTSESSION(1,"[JSOFT]"), JHARDSESSION(2,"[JHARD]");

	public final int sessionType;

	public final String desc;

	private SessionEncryptMode(int sessionType,String desc){
		this.sessionType = sessionType;
		this.desc = desc;
	}
}
