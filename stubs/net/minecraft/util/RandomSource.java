// Plain stand-in for the host's (Minecraft's) RandomSource: random numbers, handed on to java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: a source seeded from the clock. */
    static RandomSource m_216327_() {
        return new JavaRandom(new Random());
    }

    /** nextDouble: in [0, 1). */
    double m_188500_();

    /** nextInt. */
    int m_188502_();

    /** nextInt(bound): in [0, bound). */
    int m_188503_(int bound);

    /** nextLong. */
    long m_188505_();

    /** The source behind create(): java.util.Random. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        public JavaRandom(Random random) {
            this.random = random;
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public int m_188502_() {
            return random.nextInt();
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }
    }
}
