/*
 * Samples CPU usage of the current process every 100 ms on one worker thread and records only the
 * moments when usage crosses the 70% threshold in either direction. Each sample reads the total
 * system ticks from /proc/stat and the process's own ticks from /proc/<pid>/stat, then compares
 * both with the previous sample. The resulting transition map is guarded by the instance lock and
 * is turned into high-usage intervals on request. If either file cannot be opened, the worker and
 * any opened file are closed, so sampling stops.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.utils.exceptions.Unchecked;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class EmbraceCpuService implements CpuService {

    /**
     * A reading strictly above 0.7 counts as pegging, meaning the process used more than 70% of
     * all CPU ticks since the last sample.
     */
    private static final double HIGH_CPU_USAGE_THRESHOLD = .7d;

    private final AtomicInteger failureCount = new AtomicInteger(0);
    private final ScheduledWorker cpuWorker;
    /**
     * Keyed by wall-clock millis; true marks the time usage went above the threshold and false the
     * time it fell back, and an entry is only added when the state differs from the latest one.
     */
    private final NavigableMap<Long, Boolean> cpuPegging;

    private RandomAccessFile procFile;

    private RandomAccessFile pidProcFile;

    /**
     * Totals from the previous sample; null until the first successful sample, which only sets
     * this baseline and records nothing.
     */
    private volatile Long lastUptime;
    private volatile Long lastCpuTime;

    /**
     * Creates an {@link EmbraceCpuService} instance that is monitoring CPU usage every 100ms.
     */
    EmbraceCpuService() {
        cpuWorker = ScheduledWorker.ofSingleThread("CPU Service");
        cpuWorker.scheduleAtFixedRate(this::cpuSample, 0, 100, TimeUnit.MILLISECONDS);
        cpuPegging = new TreeMap<>();

        try {
            procFile = new RandomAccessFile("/proc/stat", "r");
            pidProcFile = new RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat", "r");
        } catch (FileNotFoundException fnf) {
            // If this exception is thrown, then the OS does not provide the necessary info to
            // compute CPU usage.
            EmbraceLogger.logInfo("CPU monitoring is currently not supported on this device.");
            close();
        } catch (Exception e) {
            EmbraceLogger.logDebug("EmbraceCpuService failed to start. CPU monitoring unavailable.", e);
            close();
        }
    }

    private void cpuSample() {
        try {
            long uptime = getTotalUpTime();
            long cpuTime = getTotalProcessCpuTime();

            if (lastUptime != null && lastCpuTime != null) {
                long deltaUptime = uptime - lastUptime;
                long deltaCpuTime = cpuTime - lastCpuTime;

                // A zero or negative delta would divide by zero or give a meaningless ratio, so
                // that sample is dropped while the baseline still moves on.
                if (deltaUptime > 0) {
                    // Both counters are cumulative tick counts, so the differences cover just the
                    // last interval; for example, 400 system ticks and 300 process ticks give
                    // 0.75, which is recorded as pegging.
                    double rawCpuUsage = (double) deltaCpuTime / (double) deltaUptime;

                    // compute our estimated CPU usage
                    double cpuUsage = Math.min(1.0d, rawCpuUsage);
                    saveResult(cpuUsage);
                }
            }
            lastUptime = uptime;
            lastCpuTime = cpuTime;

        } catch (Exception e) {
            // Any failure is counted, including the IllegalStateException thrown while a stat file
            // is unset; success never resets the count, so a debug log appears on every 51st
            // failure since the last log.
            if (failureCount.incrementAndGet() > 50) {
                EmbraceLogger.logDebug("Failed to sample CPU usage", e);
                failureCount.set(0);
            }
        }
    }

    private long getTotalProcessCpuTime() {
        if (pidProcFile != null) {
            try {
                // Rewinds the file, which stays open between samples, so each read returns the
                // current first line.
                pidProcFile.seek(0L);
                final String load = pidProcFile.readLine();
                // Zero-based tokens 13 to 16 are utime, stime, cutime and cstime of the proc stat
                // format; the limit of 18 leaves everything after them in the last token.
                final String[] toks = load.split("[ ]+", 18);
                long utime = Long.parseLong(toks[13]);
                long stime = Long.parseLong(toks[14]);
                long cuTime = Long.parseLong(toks[15]);
                long csTime = Long.parseLong(toks[16]);
                return utime + stime + cuTime + csTime;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalStateException("PID proc file reader not initialized");
    }

    private long getTotalUpTime() {
        if (procFile != null) {
            try {
                procFile.seek(0L);
                final String load = procFile.readLine();
                // The first line starts with the aggregate cpu label, so toks[1] to toks[7] are
                // user, nice, system, idle, iowait, irq and softirq ticks; idle is included so the
                // sum covers all elapsed CPU time.
                final String[] toks = load.split("[ ]+", 9);
                long user = Long.parseLong(toks[1]);
                long nice = Long.parseLong(toks[2]);
                long system = Long.parseLong(toks[3]);
                long idle = Long.parseLong(toks[4]);
                long iowait = Long.parseLong(toks[5]);
                long irq = Long.parseLong(toks[6]);
                long softirq = Long.parseLong(toks[7]);
                return user + nice + system + idle + iowait + irq + softirq;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalStateException("proc file reader not initialized");
    }

    private void saveResult(double reading) {
        synchronized (this) {
            boolean isPegging = reading > HIGH_CPU_USAGE_THRESHOLD;
            // Only state changes are stored, so a run of pegging readings keeps the time of the
            // first one.
            if (cpuPegging.isEmpty() || cpuPegging.lastEntry().getValue() != isPegging) {
                cpuPegging.put(System.currentTimeMillis(), isPegging);
            }
        }
    }

    @Override
    public void close() {
        // The constructor also calls this on failure, when a file may not be open yet, so each
        // file is checked for null before closing.
        cpuWorker.close();
        if (procFile != null) {
            Unchecked.wrap(() -> procFile.close());
        }
        if (pidProcFile != null) {
            Unchecked.wrap(() -> pidProcFile.close());
        }
    }

    @Override
    public List<Interval> getCpuCriticalIntervals(long startTime, long endTime) {
        synchronized (this) {
            List<Interval> intervals = new ArrayList<>();
            // subMap includes startTime and excludes endTime, and only transitions inside the
            // window are used, so pegging that began before startTime yields no interval.
            for (Map.Entry<Long, Boolean> entry : cpuPegging.subMap(startTime, endTime).entrySet()) {
                if (entry.getValue()) {
                    long start = entry.getKey();
                    // The end is the next transition anywhere in the map and may lie past endTime;
                    // while usage is still high there is none, giving a zero-length interval.
                    // Example: entries {100=true, 250=false} with window 0..200 give [100, 250].
                    Long end = cpuPegging.higherKey(start);
                    intervals.add(new Interval(start, end != null ? end : start));
                }
            }

            return intervals;
        }
    }
}
