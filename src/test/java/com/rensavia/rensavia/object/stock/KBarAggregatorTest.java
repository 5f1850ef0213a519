package com.rensavia.rensavia.object.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rensavia.rensavia.domain.ItemKBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * How the match lines of a day (price,volume,cumulative total,open,time,best buy,best sell,seq)
 * become the 1/5/.../1440-minute K-bars, the volume-weighted average and the buy/sell split.
 */
@RunWith(RobolectricTestRunner.class)
public class KBarAggregatorTest {

    private static final String M1 = "100,10,10,100,20240607090030,99.5,100,1";
    private static final String M2 = "101,5,15,100,20240607090045,100.5,101,2";
    private static final String M3 = "99,20,35,100,20240607090130,99,99.5,3";

    @Test
    public void matchesExtendTheirMinuteAndOpenTheNext() {
        KBarAggregator k = feed(M1, M2, M3);

        List<ItemKBar> minutes = k.getKBarHistory().get(1);
        assertEquals(2, minutes.size());
        assertBar(minutes.get(0), "0900", 100, 101, 100, 101, 15);
        // the next minute's volume is its cumulative total less the previous bar's
        assertBar(minutes.get(1), "0901", 99, 99, 99, 99, 20);

        List<ItemKBar> fives = k.getKBarHistory().get(5);
        assertEquals(1, fives.size());
        assertBar(fives.get(0), "0900", 100, 101, 99, 99, 35);
        assertBar(k.getKBars().get(1440), "0900", 100, 101, 99, 99, 35);
        // the chart rows follow the bars
        assertEquals(2, k.getOwlData().get(1).getCount());
        assertEquals(99f, k.getOwlData().get(5).getClose(0), 0f);
    }

    @Test
    public void averagePriceAndBuySellSplit() {
        KBarAggregator k = feed(M1, M2, M3);

        // (10*100 + 5*101 + 20*99) / 35, one point a minute
        assertEquals(2, k.getVwap().priceChart.getCount());
        assertEquals("100.33", k.getVwap().priceChart.getPosition(0).get(1));
        assertEquals("99.57", k.getVwap().priceChart.getPosition(1).get(1));
        // a trade at the best sell is a buy, one at the best buy a sell
        assertEquals(15, k.getVolumeStats().buyVolume);
        assertEquals(20, k.getVolumeStats().sellVolume);
        assertEquals(35, k.getVolumeStats().totalVolume);
        assertEquals(Long.valueOf(20), k.getPriceVolumes().volumeByPrice.get(99f));
    }

    @Test
    public void repeatedOrEarlierSequenceIsDropped() {
        KBarAggregator k = feed(M1, M2, M3);

        assertFalse(k.processMatchLine(M2));
        assertFalse(k.processMatchLine("98,1,36,100,20240607090140,98,98.5,3"));
        assertEquals(35, k.getVolumeStats().totalVolume);
        assertEquals(2, k.getKBarHistory().get(1).size());
    }

    @Test
    public void theClosingMatchFoldsIntoTheLastBar() {
        KBarAggregator k = feed("50,100,100,50,20240607132600,49.9,50,1", "51,10,110,50,20240607133000,50.9,51,2");

        // 13:30 opens no five-minute bar past the close: it extends the 13:25 one
        List<ItemKBar> fives = k.getKBarHistory().get(5);
        assertEquals(1, fives.size());
        assertBar(fives.get(0), "1325", 50, 51, 50, 51, 110);
        // one-minute bars keep a 13:30 bar of their own
        List<ItemKBar> minutes = k.getKBarHistory().get(1);
        assertEquals(2, minutes.size());
        assertEquals("1330", minutes.get(1).hhmm);
        assertEquals("10", minutes.get(1).volume);
        // a later trade extends that bar instead of opening another
        assertTrue(k.processMatchLine("51,5,115,50,20240607133100,50.9,51,3"));
        assertEquals(2, k.getKBarHistory().get(1).size());
        assertEquals("15", k.getKBarHistory().get(1).get(1).volume);
    }

    @Test
    public void aNewDayOrAZeroTotalStartsOver() {
        KBarAggregator k = feed(M1, M2, M3);
        assertTrue(k.processMatchLine("102,7,7,102,20240610090010,101.5,102,1"));
        assertEquals(1, k.getKBarHistory().get(1).size());
        assertBar(k.getKBars().get(1440), "0900", 102, 102, 102, 102, 7);

        assertTrue(k.processMatchLine("102,0,0,102,20240610090020,101.5,102,2"));
        assertEquals(0, k.getKBarHistory().get(1).size());
        assertEquals(null, k.getKBars().get(1440));
        assertEquals(0, k.getVolumeStats().totalVolume);
    }

    private static KBarAggregator feed(String... lines) {
        KBarAggregator k = new KBarAggregator();
        for (String line : lines) assertTrue(line, k.processMatchLine(line));
        return k;
    }

    private static void assertBar(ItemKBar bar, String hhmm, float open, float high, float low, float close, long volume) {
        assertEquals(hhmm, bar.hhmm);
        assertEquals(open, Float.parseFloat(bar.open), 0f);
        assertEquals(high, Float.parseFloat(bar.high), 0f);
        assertEquals(low, Float.parseFloat(bar.low), 0f);
        assertEquals(close, Float.parseFloat(bar.close), 0f);
        assertEquals(volume, Long.parseLong(bar.volume));
    }
}
