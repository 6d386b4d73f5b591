/*
 * Small UDF classes with different call shapes: scalar evaluate methods, process methods that
 * return arrays, iterate and terminate that build up per-instance state, static methods, and
 * methods that sleep or busy-wait for a given time.
 */
package testudf;

/** UDF fixtures. Tests pack their class files into jars so that the project's own loaders define them. */
public class Udfs {
    public static class Plus {
        public Integer evaluate(Integer x) {
            // Negative input throws, null passes through as null, and any other x gives x + 1, so
            // 1 gives 2.
            if (x != null && x < 0) {
                throw new IllegalArgumentException("negative " + x);
            }
            return x == null ? null : x + 1;
        }
    }

    public static class Split {
        public String[] process(String s) {
            // The argument to split is a regex, and "-" matches itself literally, so "a-b" gives
            // ["a", "b"].
            return s.split("-");
        }
    }

    public static class Pair {
        public int[] process(Integer x) {
            // The single input becomes two rows, so 3 gives {3, 4}.
            return new int[] {x, x + 1};
        }
    }

    public static class Sum {
        /**
         * The field is kept across iterate calls on the same instance, and terminate returns the
         * sum so far.
         */
        private long total;

        public void iterate(Integer x) {
            total += x;
        }

        public Long terminate() {
            return total;
        }
    }

    public static class Prop {
        public String evaluate(String key) {
            return System.getProperty(key);
        }
    }

    public static class Sleep {
        public Integer evaluate(Integer ms) throws InterruptedException {
            // Unlike Spin, this returns early with InterruptedException when the thread is
            // interrupted.
            Thread.sleep(ms);
            return ms;
        }
    }

    /** Ignores interrupts and ends by itself after ms. */
    public static class Spin {
        public Integer evaluate(Integer ms) {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                Thread.onSpinWait();
            }
            return ms;
        }
    }

    public static class Ora {
        public static int twice(int x) {
            // Calls the package-private Helper.times, so running this method also needs the Helper
            // class loaded.
            return Helper.times(x, 2);
        }

        public static Integer inc(Integer x) {
            return x == null ? null : x + 1;
        }
    }

    public static class Helper {
        static int times(int a, int b) {
            return a * b;
        }
    }
}
