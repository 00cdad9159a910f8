package countries;

/**
 * A country of the phone input: its name and its dialing code, e.g. "India" and "+91".
 */
public class Country {
    /**
     * All three are fixed at construction and none is checked, so any of them may be null.
     */
    private final String isoCode;
    private final String name;
    private final String code;

    public Country(String isoCode, String name, String code) {
        this.isoCode = isoCode;
        this.name = name;
        this.code = code;
    }

    /** The two-letter region code, e.g. "IN". */
    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
