// The example app: what the launcher starts (Start-Class).
public class Hello {
    public static void main(String[] args) {
        // Greeter loads from lib/greeter.jar; args a b print "Hello, a and b!".
        System.out.println(Greeter.greet(args));
    }
}
