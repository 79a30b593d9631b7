/*
 * Reads PNGs from res/drawable, relative to the working directory, and counts the colours of their
 * fully opaque pixels. One test checks that each listed caption-less button has a second colour
 * covering more than a twentieth of its opaque pixels. The other checks that the main colours of
 * the taken and skipped marks differ by more than 60 in RGB distance from each other and from the
 * main colour of every ic_pills_ image.
 */
package com.soldarel.pill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The images the app shows where it shows no caption.
 */
public class ArtTest
{
    /**
     * The opaque colours of an image, the most used first, each with its count of pixels.
     */
    private static List<int[]> colours(String name) throws IOException
    {
        BufferedImage image = ImageIO.read(new File("res/drawable/" + name));
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (image.getRGB(x, y) >>> 24 == 0xff)
                    counts.merge(image.getRGB(x, y) & 0xffffff, 1, Integer::sum);
        List<int[]> result = new ArrayList<int[]>();
        for (Map.Entry<Integer, Integer> colour : counts.entrySet())
            result.add(new int[] { colour.getKey(), colour.getValue() });
        // Sorted by count, largest first, so get(0) is the main colour.
        Collections.sort(result, (a, b) -> b[1] - a[1]);
        return result;
    }

    private static double distance(int a, int b)
    {
        // Euclidean distance over the red, green and blue channels; a >> 16 is the red channel
        // because the keys have no alpha. Black against 0xff0000 gives 255.
        return Math.sqrt(Math.pow((a >> 16) - (b >> 16), 2) + Math.pow((a >> 8 & 0xff) - (b >> 8 & 0xff), 2)
                + Math.pow((a & 0xff) - (b & 0xff), 2));
    }

    @Test
    public void buttonsWithoutACaptionCarryTheirWord() throws IOException
    {
        // the calendar's Day, Week and Month, and Clear history's Delete
        for (String button : new String[] { "ic_calendar_1.png", "ic_calendar_7.png", "ic_calendar_31.png", "ic_action_discard.png" })
        {
            List<int[]> colours = colours(button);
            int all = 0;
            for (int[] colour : colours)
                all += colour[1];
            // With 1000 opaque pixels the second colour needs more than 50 of them.
            assertTrue(button, colours.size() > 1 && colours.get(1)[1] > all / 20);
        }
    }

    @Test
    public void takenAndSkippedMarksAreToldApartFromTheCoursesImages() throws IOException
    {
        int taken = colours("ic_action_accept_dark.png").get(0)[0];
        int skipped = colours("ic_action_cancel_dark.png").get(0)[0];
        // The two marks' main colours must lie more than 60 apart in RGB distance.
        assertTrue(distance(taken, skipped) > 60);
        for (String pill : new File("res/drawable").list())
            if (pill.startsWith("ic_pills_"))
            {
                int course = colours(pill).get(0)[0];
                assertTrue(pill, distance(taken, course) > 60 && distance(skipped, course) > 60);
            }
    }
}
