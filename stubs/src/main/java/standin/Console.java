// Stand-in Paper server for running AlbeRex; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in server's main: loads and enables the plug-in, ticks 20 times a second and runs one action per stdin line. */
public final class Console {
    private static final String[] USAGE = {
        "join NAME", "quit NAME", "op NAME", "deop NAME", "NAME: /command args", "/command args", "tab NAME /command partial",
        "click NAME left|right [block X Y Z] [offhand]", "sneak NAME on|off", "sprint NAME on|off", "swap NAME", "drop NAME", "held NAME SLOT",
        "give NAME MATERIAL [AMOUNT]", "inv NAME", "gui NAME", "guiclick NAME SLOT", "close NAME",
        "hit ATTACKER VICTIM [DAMAGE]", "damage NAME CAUSE AMOUNT", "kill VICTIM [KILLER]", "respawn NAME", "xp NAME AMOUNT",
        "spawn TYPE [NAME]", "tp NAME X Y Z [YAW PITCH]", "world NAME WORLD", "setblock X Y Z MATERIAL [WORLD]",
        "place NAME X Y Z", "break NAME X Y Z", "status NAME", "entities", "recipes", "wait TICKS", "stop"};
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile boolean running = true;

    private Console() {
    }

    private static final class BadLine extends RuntimeException {
        BadLine(String message) {
            super(message, null, false, false);
        }
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        folder.mkdirs();
        Server server = new Server(folder);
        Bukkit.setServer(server);
        JavaPlugin plugin = JavaPlugin.load(server);
        Actions actions = new Actions(server);
        synchronized (server) {
            plugin.enable();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (server) {
                plugin.disable();
            }
        }));
        Thread ticker = new Thread(() -> tickLoop(server), "Server thread");
        ticker.setDaemon(true);
        ticker.start();
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading().replace("\r", "");
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) server.getOutput().accept("> " + line);
            if (line.strip().equals("stop")) break;
            try {
                int ticks;
                // Actions run on this stdin-reading thread while it holds the server lock, between
                // two ticks. A real server runs console commands on its own server thread instead.
                synchronized (server) {
                    ticks = run(actions, line);
                }
                waitTicks(server, ticks);
            } catch (BadLine e) {
                server.getOutput().accept(e.getMessage());
            } catch (RuntimeException e) {
                server.getOutput().accept("Error in '" + line.strip() + "': " + e);
                e.printStackTrace();
            }
        }
        running = false;
        ticker.join();
        synchronized (server) {
            plugin.disable();
        }
    }

    private static void tickLoop(Server server) {
        long next = System.nanoTime();
        while (running) {
            synchronized (server) {
                try {
                    server.tick();
                } catch (RuntimeException e) {
                    server.getOutput().accept("Error during tick " + server.getCurrentTick() + ": " + e);
                    e.printStackTrace();
                }
                server.notifyAll();
            }
            next += TICK_NANOS;
            long delay = next - System.nanoTime();
            if (delay > 0) LockSupport.parkNanos(delay);
            else if (delay < -20 * TICK_NANOS) next = System.nanoTime();
        }
    }

    /** Lets the ticking thread run until the server's tick count has advanced by ticks. */
    private static void waitTicks(Server server, int ticks) throws InterruptedException {
        synchronized (server) {
            long target = server.getCurrentTick() + ticks;
            while (server.getCurrentTick() < target) server.wait();
        }
    }

    /** Runs one console line as its standin.Actions call, prints the text the action returns; gives the ticks to wait. */
    static int run(Actions actions, String line) {
        String trimmed = line.strip();
        String[] w = trimmed.split("\\s+");
        try {
            return run(actions, line, trimmed, w);
        } catch (BadLine e) {
            throw e.getMessage() == null ? usage(w[0]) : e;
        }
    }

    private static int run(Actions actions, String line, String trimmed, String[] w) {
        if (trimmed.startsWith("/")) {
            actions.command(null, trimmed.substring(1));
            return 0;
        }
        if (w[0].endsWith(":") && w.length > 1 && w[1].startsWith("/")) {
            actions.command(w[0].substring(0, w[0].length() - 1), trimmed.substring(trimmed.indexOf('/') + 1));
            return 0;
        }
        String out = null;
        switch (w[0]) {
            case "wait" -> {
                int ticks = number(arity(w, 2, 2)[1]);
                if (ticks < 0) throw usage("wait");
                return ticks;
            }
            case "join" -> actions.join(arity(w, 2, 2)[1]);
            case "quit" -> actions.quit(arity(w, 2, 2)[1]);
            case "op" -> actions.op(arity(w, 2, 2)[1]);
            case "deop" -> actions.deop(arity(w, 2, 2)[1]);
            case "tab" -> {
                int slash = line.indexOf('/');
                if (w.length < 3 || slash < 0 || !w[2].startsWith("/")) throw usage("tab");
                out = String.valueOf(actions.tab(w[1], line.substring(slash + 1)));
            }
            case "click" -> click(actions, w);
            case "sneak" -> {
                arity(w, 3, 3);
                if (!w[2].equals("on") && !w[2].equals("off")) throw usage("sneak");
                actions.sneak(w[1], w[2].equals("on"));
            }
            case "sprint" -> {
                arity(w, 3, 3);
                if (!w[2].equals("on") && !w[2].equals("off")) throw usage("sprint");
                actions.sprint(w[1], w[2].equals("on"));
            }
            case "swap" -> actions.swap(arity(w, 2, 2)[1]);
            case "drop" -> actions.drop(arity(w, 2, 2)[1]);
            case "held" -> actions.held(arity(w, 3, 3)[1], number(w[2]));
            case "give" -> actions.give(arity(w, 3, 4)[1], w[2], w.length > 3 ? number(w[3]) : 1);
            case "inv" -> out = actions.inv(arity(w, 2, 2)[1]);
            case "gui" -> out = actions.gui(arity(w, 2, 2)[1]);
            case "guiclick" -> actions.guiclick(arity(w, 3, 3)[1], number(w[2]));
            case "close" -> actions.close(arity(w, 2, 2)[1]);
            case "hit" -> actions.hit(arity(w, 3, 4)[1], w[2], w.length > 3 ? decimal(w[3]) : 1.0);
            case "damage" -> actions.damage(arity(w, 4, 4)[1], w[2], decimal(w[3]));
            case "kill" -> actions.kill(arity(w, 2, 3)[1], w.length > 2 ? w[2] : null);
            case "respawn" -> actions.respawn(arity(w, 2, 2)[1]);
            case "xp" -> actions.xp(arity(w, 3, 3)[1], number(w[2]));
            case "spawn" -> actions.spawn(arity(w, 2, 3)[1], w.length > 2 ? w[2] : null);
            case "tp" -> {
                if (w.length != 5 && w.length != 7) throw usage("tp");
                actions.tp(w[1], decimal(w[2]), decimal(w[3]), decimal(w[4]),
                        w.length == 7 ? (float) decimal(w[5]) : null, w.length == 7 ? (float) decimal(w[6]) : null);
            }
            case "world" -> actions.world(arity(w, 3, 3)[1], w[2]);
            case "setblock" -> actions.setblock(number(arity(w, 5, 6)[1]), number(w[2]), number(w[3]), w[4], w.length > 5 ? w[5] : null);
            case "place" -> actions.place(arity(w, 5, 5)[1], number(w[2]), number(w[3]), number(w[4]));
            case "break" -> actions.breakBlock(arity(w, 5, 5)[1], number(w[2]), number(w[3]), number(w[4]));
            case "status" -> out = actions.status(arity(w, 2, 2)[1]);
            case "entities" -> out = actions.entities();
            case "recipes" -> out = actions.recipes();
            default -> throw new BadLine("Unknown line '" + trimmed + "'. Lines: " + String.join(" | ", USAGE));
        }
        if (out != null) Bukkit.getServer().getOutput().accept(out);
        return 0;
    }

    private static void click(Actions actions, String[] w) {
        if (w.length < 3 || !(w[2].equals("left") || w[2].equals("right"))) throw usage("click");
        int i = 3;
        int[] block = null;
        if (i < w.length && w[i].equals("block")) {
            if (w.length < i + 4) throw usage("click");
            block = new int[] {number(w[i + 1]), number(w[i + 2]), number(w[i + 3])};
            i += 4;
        }
        boolean offhand = i < w.length && w[i].equals("offhand");
        if (offhand) i++;
        if (i != w.length) throw usage("click");
        actions.click(w[1], w[2].equals("left"), block, offhand);
    }

    /** The line's words, checked to number between min and max (the action word included). */
    private static String[] arity(String[] w, int min, int max) {
        if (w.length < min || w.length > max) throw usage(w[0]);
        return w;
    }

    private static BadLine usage(String action) {
        return new BadLine("Usage: " + Arrays.stream(USAGE).filter(u -> u.startsWith(action + " ") || u.equals(action))
                .findFirst().orElse(action));
    }

    /** A bad number throws a BadLine without message, which run turns into the action's usage. */
    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new BadLine(null);
        }
    }

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new BadLine(null);
        }
    }
}
