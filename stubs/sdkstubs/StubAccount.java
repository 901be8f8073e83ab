// Stand-in helper shared by the sign-in stand-ins (Facebook, Google): the plain account that a
// log-in on this machine signs in as. The system properties "stubs.account.email",
// "stubs.account.first_name" and "stubs.account.last_name" may name another one.
package sdkstubs;

public final class StubAccount {
    private StubAccount() {
    }

    public static String email() {
        return System.getProperty("stubs.account.email", "test.user@example.com");
    }

    public static String firstName() {
        return System.getProperty("stubs.account.first_name", "Test");
    }

    public static String lastName() {
        return System.getProperty("stubs.account.last_name", "User");
    }

    public static String displayName() {
        return firstName() + " " + lastName();
    }

    /** A stable id made from the e-mail. */
    public static String id() {
        return String.valueOf(Math.abs((long) email().hashCode()) + 100000000000L);
    }
}
