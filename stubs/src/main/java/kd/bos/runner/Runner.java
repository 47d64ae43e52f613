// The runner (plays the platform's part): `run <scenario.json>` stores the scenario's data, runs its operations
// and prints their results and the stored rows.
package kd.bos.runner;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) {
        if (args.length != 2 || !"run".equals(args[0])) {
            System.err.println("usage: run <scenario.json>");
            System.exit(2);
        }
        Scenario scenario = Scenario.load(args[1]);
        scenario.run(System.out);
        scenario.show(System.out);
    }
}
