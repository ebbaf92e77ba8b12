// Packed alone into lib/greeter.jar and declared in jadDependencyList.txt.
public class Greeter {
    /**
     * No names gives "Hello, world!"; names a, b give "Hello, a and b!".
     */
    public static String greet(String[] names) {
        return "Hello, " + (names.length == 0 ? "world" : String.join(" and ", names)) + "!";
    }
}
