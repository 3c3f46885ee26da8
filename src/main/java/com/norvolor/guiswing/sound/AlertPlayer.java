package com.norvolor.guiswing.sound;

import com.norvolor.guiswing.cache.StreamingDataCache;
import com.norvolor.guiswing.commands.AlertSoundOff;
import com.norvolor.guiswing.commands.AlertSoundOn;
import com.norvolor.guiswing.commands.AlertSoundOnRejectsOnly;
import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.OrderMessage;
import com.norvolor.guiswing.service.MessageProcessor;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;
import com.norvolor.guiswing.service.preferences.PreferenceStore;

import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plays sounds in reaction to order messages seen through the cache.
 * Listens for ON, OFF, or ON_REJECTS_ONLY sound-level changes and synchronizes alert sounds accordingly.
 * <p>
 * STATE:
 * ON can be "on all messages" or "rejected messages only."
 * The level is stored in the preference store under "alertSounds".
 * <p>
 * BEHAVIOR:
 * When trade is FILLED alert trader by sounding arcade_bonus sound clip
 * When trade is HEDGING_FILLED alert trader by sounding jingle sound clip
 * When trade is REJECTED alert trader by sounding police whistle sound clip
 * When trade is HEDGING_REJECTED alert trader by sounding industrial alarm sound clip
 * <p>
 * (Currently we test for the keyword 'hedging' to determine whether a book is a hedging-book.)
 */
public class AlertPlayer implements MessageProcessor {
    private static final Logger log = LogManager.getLogger(AlertPlayer.class);
    private final PreferenceStore preferenceStore;
    private StreamingDataCache dataCache;
    private volatile Clip arcadeBonus;

    public AlertPlayer(PreferenceStore preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    private volatile Clip industryAlarm;
    private volatile Clip jingleClip;
    private volatile Clip policeWhistle;
    private volatile SoundLevel soundLevel;
    private final Set<Long> orderIdCreatedSet = ConcurrentHashMap.newKeySet();
    private static final long MIN_GAP_MS = 200;
    private final AtomicLong lastPlayAtMs = new AtomicLong(0);
    /**
     * A single daemon thread serialises clip loading and playback, so a play task queued after
     * init() runs only after the clips are assigned, and the thread never keeps the JVM alive.
     */
    private static final ExecutorService SOUND_EXEC_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AlertPlayer-Sound");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void init() {
        // Loading runs off the caller's thread; until it finishes, or if a resource fails to load,
        // the clip fields stay null and playClipInternal skips them.
        SOUND_EXEC_THREAD.execute(() -> {
            arcadeBonus = loadClip("com/norvolor/guiswing/sound/arcade_bonus.wav");
            industryAlarm = loadClip("com/norvolor/guiswing/sound/industry_alarm.wav");
            jingleClip = loadClip("com/norvolor/guiswing/sound/jingle.wav");
            policeWhistle = loadClip("com/norvolor/guiswing/sound/police_whistle.wav");
        });

    }

    @Override
    public void loggedIn(ConnectionConfiguration typedEvent) {
        // A missing, blank or unrecognised stored value falls back to ON, so sounds are enabled by
        // default.
        String value = preferenceStore.readProperty("alertSounds");
        if (value == null || value.isBlank()) {
            soundLevel = SoundLevel.ON;
            return;
        }
        try {
            soundLevel = SoundLevel.valueOf(value.trim());
        } catch (IllegalArgumentException e) {
            soundLevel = SoundLevel.ON;
        }
    }

    /**
     * Orders are tracked from PENDING_NEW onwards. When a tracked order reaches
     * FILLED or REJECTED, the matching sound is played and the order is no longer tracked; a
     * CANCELLED or EXPIRED order is dropped without a sound.
     *
     * @param event cache event, possibly wrapping an order message
     */
    @Override
    public void processCacheEvent(Event<?> event) {
        // While OFF, even PENDING_NEW orders are not recorded, so orders created while muted never
        // sound later.
        if (soundLevel == SoundLevel.OFF) {
            return;
        }
        Object wrappedItem = event.getItem();

        // Only orders first seen as PENDING_NEW are tracked; a FILLED or REJECTED for any other
        // order id is ignored.
        if (wrappedItem instanceof OrderMessage o) {
            if ("PENDING_NEW".equalsIgnoreCase(o.getOrderStatus())) {
                orderIdCreatedSet.add(o.getId());
                return;
            }
            if (!orderIdCreatedSet.contains(o.getId())) {
                return;
            }
            // A cancelled or expired order plays nothing and is no longer tracked.
            if ("CANCELLED".equalsIgnoreCase(o.getOrderStatus()) || "EXPIRED".equalsIgnoreCase(o.getOrderStatus())) {
                orderIdCreatedSet.remove(o.getId());
                return;
            }
            if ("FILLED".equalsIgnoreCase(o.getOrderStatus())) {
                // The level is read again inside the task, so a switch to ON_REJECTS_ONLY or OFF
                // before the task runs still suppresses the fill sound.
                SOUND_EXEC_THREAD.execute(() -> {
                    try {
                        boolean isHedge = isHedgingBook(o.getBookId());
                        if (soundLevel == SoundLevel.ON) {
                            playClipInternal(isHedge ? jingleClip : arcadeBonus);
                        }
                    } catch (Throwable t) {
                        log.warn("Sound alert (FILLED) failed: {}", t.toString());
                    }
                });
                // Removing the id means a repeated FILLED or REJECTED for the same order plays
                // nothing.
                orderIdCreatedSet.remove(o.getId());
                return;
            }
            if ("REJECTED".equalsIgnoreCase(o.getOrderStatus())) {
                SOUND_EXEC_THREAD.execute(() -> {
                    try {
                        // Rejects sound at both ON and ON_REJECTS_ONLY; fills only at ON.
                        if (soundLevel == SoundLevel.ON || soundLevel == SoundLevel.ON_REJECTS_ONLY) {
                            boolean isHedge = isHedgingBook(o.getBookId());
                            playClipInternal(isHedge ? industryAlarm : policeWhistle);
                        }
                    } catch (Throwable t) {
                        log.warn("Sound alert (REJECTED) failed: {}", t.toString());
                    }
                });
                orderIdCreatedSet.remove(o.getId());
            }
        }
    }

    /**
     * Handles bus messages about ON, OFF, or ON_REJECTS_ONLY,
     * and tempers internal-model accordingly
     *
     * @param broadcastMessage the broadcast message
     */
    public void processGuiBroadcastMessage(Object broadcastMessage) {
        SoundLevel newLevel = null;
        if (broadcastMessage instanceof AlertSoundOff) {
            newLevel = SoundLevel.OFF;
        } else if (broadcastMessage instanceof AlertSoundOn) {
            newLevel = SoundLevel.ON;
        } else if (broadcastMessage instanceof AlertSoundOnRejectsOnly) {
            newLevel = SoundLevel.ON_REJECTS_ONLY;
        }
        // Unrelated messages and a level that is unchanged return early, so the preference is
        // written only on a real change.
        if (newLevel == null || newLevel == soundLevel) {
            return;
        }
        soundLevel = newLevel;
        // persist the new level name
        preferenceStore.writeProperty("alertSounds", newLevel.name());
    }

    /**
     * Any lookup failure, missing cache or null name counts as a non-hedging book, which picks the
     * normal sound instead of failing the alert.
     */
    private boolean isHedgingBook(long bookId) {
        try {
            if (dataCache == null) {
                return false;
            }
            String bookName = dataCache.bookName(bookId);
            return bookName != null && bookName.toLowerCase().contains("hedging");
        } catch (Throwable t) {
            return false;
        }
    }

    private void playClipInternal(Clip clip) {
        if (clip == null)
            return;
        long now = System.currentTimeMillis();
        long last = lastPlayAtMs.get();
        // Any two plays less than 200 ms apart collapse to the first, across all clips: a fill at
        // 1000 ms and a reject at 1150 ms play only the fill.
        if (now - last < MIN_GAP_MS)
            return;                  // drop rapid double-fires
        // The compare-and-set lets exactly one caller claim a slot when several read the same last
        // value.
        if (!lastPlayAtMs.compareAndSet(last, now))
            return; // someone else played
        try {
            // A clip still playing is stopped and flushed so that rewinding restarts it from the
            // beginning.
            if (clip.isRunning()) {
                clip.stop();
                clip.flush();
            }
            clip.setMicrosecondPosition(0);      // rewind
            clip.start();
        } catch (Throwable t) {
            log.warn("playClip failed: {}", t.toString());
        }
    }

    private Clip loadClip(String audioFilePath) {
        // The path is resolved against the class loader, so it is relative to the classpath root
        // with no leading slash.
        URL clipUrl = getClass().getClassLoader().getResource(audioFilePath);
        if (clipUrl == null) {
            log.error("Could not load sound clip (resource not found): {}", audioFilePath);
            return null;
        }
        // The stream can be closed once open() returns, because a Clip loads all of its audio data
        // into memory.
        try (AudioInputStream audioStream = AudioSystem.getAudioInputStream(clipUrl)) {
            Clip clip = AudioSystem.getClip();
            clip.open(audioStream);
            return clip;
        } catch (Exception ex) {
            log.error("Could not load sound clip path: {}", audioFilePath, ex);
            return null;
        }
    }

    public void setDataCache(StreamingDataCache dataCache) {
        this.dataCache = dataCache;
    }

    private enum SoundLevel {
        ON, OFF, ON_REJECTS_ONLY
    }
}
