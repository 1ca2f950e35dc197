package de.pellerio.tine.queryUtils;

/**
 * One item of a server's self test (TQuery.getServerSelfTest): what was tested, the resulting
 * completion code and a description.
 */
public class SelfTestItem {
    private final String item;
    private final int status;
    private final String description;

    SelfTestItem(String item, int status, String description) {
        this.item = item;
        this.status = status;
        this.description = description;
    }

    public String toString() {
        return item + " : " + (status == 0 ? "ok" : "failed (" + status + ")") + " " + description;
    }
}
