package com.solratro.devtools.maven.loader;

// The app that the tests pack under BOOT-INF/classes; FixtureSum and FixtureShow each go into a lib jar.
public class FixtureApp {
    public static void main(String[] args) {
        // Needs both lib jars on the class path; args 2 and 3 print "result=5".
        System.out.println(FixtureShow.show(FixtureSum.sum(args)));
    }
}

class FixtureSum {
    static int sum(String[] args) {
        // No args gives 0.
        int sum = 0;
        for (String a : args) {
            // A non-numeric argument throws NumberFormatException.
            sum += Integer.parseInt(a);
        }
        return sum;
    }
}

class FixtureShow {
    static String show(int n) {
        return "result=" + n;
    }
}
