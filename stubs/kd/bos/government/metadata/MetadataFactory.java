/*
 * Stand-in for the platform's metadata service.
 */
package kd.bos.government.metadata;

public class MetadataFactory {

    private static final Statement STATEMENT = new Statement();

    public static Statement getStatement() {
        return STATEMENT;
    }
}
