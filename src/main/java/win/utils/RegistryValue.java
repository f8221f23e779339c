package win.utils;

/**
 * A named value of a registry key, its data as <code>reg query</code> prints it (a DWORD as 0x1).
 */
public class RegistryValue {

    private final String name;
    private final String data;

    /**
     * Only code in win.utils can create one. RegistryKey builds them from reg query output.
     */
    RegistryValue(String name, String data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
