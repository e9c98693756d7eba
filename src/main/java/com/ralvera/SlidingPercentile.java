package com.ralvera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A weighted percentile (by default the median) of the most recent samples: once the samples
 * weigh more than the maximum weight, the oldest lose weight first. BandwidthMeter keeps its
 * bitrate estimate with it.
 */
public final class SlidingPercentile {

    private static final class Sample {
        long index;
        int weight;
        float value;
    }

    private static final Comparator<Sample> BY_INDEX = new Comparator<Sample>() {
        @Override
        public int compare(Sample a, Sample b) {
            return a.index < b.index ? -1 : (a.index == b.index ? 0 : 1);
        }
    };

    private static final Comparator<Sample> BY_VALUE = new Comparator<Sample>() {
        @Override
        public int compare(Sample a, Sample b) {
            return Float.compare(a.value, b.value);
        }
    };

    private final int maxWeight;
    private final float percentile;
    private final List<Sample> samples = new ArrayList<Sample>();
    private long nextIndex;
    private int totalWeight;

    /** The median of the last 2000 weight units. */
    public SlidingPercentile() {
        this(2000, 0.5f);
    }

    public SlidingPercentile(int maxWeight, float percentile) {
        this.maxWeight = maxWeight;
        this.percentile = percentile;
    }

    public void addSample(int weight, float value) {
        Collections.sort(samples, BY_INDEX);
        Sample sample = new Sample();
        sample.index = nextIndex++;
        sample.weight = weight;
        sample.value = value;
        samples.add(sample);
        totalWeight += weight;
        while (totalWeight > maxWeight) {
            int excess = totalWeight - maxWeight;
            Sample oldest = samples.get(0);
            if (oldest.weight <= excess) {
                totalWeight -= oldest.weight;
                samples.remove(0);
            } else {
                oldest.weight -= excess;
                totalWeight -= excess;
            }
        }
    }

    /** The value below which the given share of the weight lies; NaN without samples. */
    public float getPercentile() {
        if (samples.isEmpty()) return Float.NaN;
        List<Sample> byValue = new ArrayList<Sample>(samples);
        Collections.sort(byValue, BY_VALUE);
        float desired = percentile * totalWeight;
        int accumulated = 0;
        for (Sample sample : byValue) {
            accumulated += sample.weight;
            if (accumulated >= desired) return sample.value;
        }
        return byValue.get(byValue.size() - 1).value;
    }
}
