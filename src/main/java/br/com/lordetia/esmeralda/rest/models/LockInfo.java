package br.com.lordetia.esmeralda.rest.models;

/**
 * blocked starts true and has no setter.
 */
public class LockInfo {
    private String package_name;
    private boolean blocked = true;

    public LockInfo(String package_name) {
        this.package_name = package_name;
    }

    public String getPackage() {
        return package_name;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Matches a package-name String or another LockInfo with the same package. null is not equal.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.equals(this.package_name);
    }
}
