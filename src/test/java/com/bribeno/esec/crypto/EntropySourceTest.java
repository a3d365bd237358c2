/*
 * Checks EntropySource pool sizes and grades. The default constructor yields DFLT_POOL bytes, and
 * each of the four grades returns a 32-byte request from a 64-byte pool. The test grade gives
 * identical bytes from two separate instances. A request larger than the pool, or an unknown
 * grade, raises RuntimeException.
 */
package com.bribeno.esec.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EntropySourceTest
{
    @Test
    public void everyGradeGivesBytes()
    {
        assertEquals(EntropySource.DFLT_POOL, new EntropySource().getBytes().length);
        int[] grades = { EntropySource.HIGHEST_ENTROPY_SRC, EntropySource.HIGH_ENTROPY_SRC,
            EntropySource.MEDIUM_ENTROPY_SRC, EntropySource.TEST_ENTROPY_SRC };
        for (int grade : grades)
        {
            // The 32 bytes requested fit within the 64-byte pool given to the constructor.
            assertEquals(32, new EntropySource(64, grade).getBytes(32).length);
        }
        // the test grade is seeded from the test entropy file, so it repeats
        assertArrayEquals(new EntropySource(512, EntropySource.TEST_ENTROPY_SRC).getBytes(),
            new EntropySource(512, EntropySource.TEST_ENTROPY_SRC).getBytes());
    }

    @Test
    public void eachSourceKeepsItsGradePoolAndStream()
    {
        EntropySource high = new EntropySource(64, EntropySource.HIGH_ENTROPY_SRC);
        EntropySource medium = new EntropySource(16, EntropySource.MEDIUM_ENTROPY_SRC);
        assertEquals(32, high.getBytes(32).length);
        // getBytes with no argument returns the whole 64-byte pool, even after a smaller request
        // from the same source.
        assertEquals(64, high.getBytes().length);
        assertEquals(16, medium.getBytes().length);
    }

    @Test
    public void requestsAboveThePoolSizeOrUnknownGradesAreRefused()
    {
        EntropySource source = new EntropySource(16, EntropySource.HIGH_ENTROPY_SRC);
        // 17 bytes is one more than the 16-byte pool.
        assertThrows(RuntimeException.class, () -> source.getBytes(17));
        // Grade 9 is expected to match none of the grade constants.
        assertThrows(RuntimeException.class, () -> new EntropySource(16, 9));
    }
}
