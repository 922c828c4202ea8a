/*
 * Plays a parsed macro against a session on its own daemon thread. It picks a start screen, then
 * polls the session every 50 ms until one of the expected screens' descriptions matches. It runs
 * that screen's actions and replaces the expected list with that screen's next screens. Other
 * threads control it through halt, pausePlay and resumePlay, which share the volatile running and
 * paused flags and pauseLock with the loop. Each wait's timeout comes from the next screens, else
 * the macro, else 10000 ms, and time spent paused is not counted. The outcome is reported through
 * macro state codes, and recognition counts on all screens are reset when the run ends.
 */
package haus.nightmare.lib3270j.macro;

import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.macro.action.MacroAction;
import haus.nightmare.lib3270j.macro.action.MacroActionPrompt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Replays a macro against a live {@link ECLSession}.
 *
 * <p>The thread waits until one of the expected screens matches the
 * session's presentation space, executes that screen's actions and
 * then continues with the screens listed in its NextScreens.
 */
public class PlayThread extends Thread {
    private final Macro macro;
    private final MacroScreens screens;
    private final ECLSession session;
    private final String initialScreenName;
    /**
     * Volatile because halt and the pause methods write these flags from other threads while run
     * reads them.
     */
    private volatile boolean running  = true;
    private volatile boolean paused   = false;
    /**
     * Monitor used only to wake checkPause when play resumes.
     */
    private final Object pauseLock    = new Object();

    public PlayThread(Macro macro, MacroScreens screens, ECLSession session) {
        this(macro, screens, session, null);
    }

    public PlayThread(Macro macro, MacroScreens screens,
                      ECLSession session, String initialScreenName) {
        super("j3270-MacroPlayThread");
        // Daemon, so an unfinished macro does not keep the JVM alive.
        this.setDaemon(true);
        this.macro = macro;
        this.screens = screens;
        this.session = session;
        this.initialScreenName = initialScreenName;
    }

    public void halt() {
        // running is cleared before waking the thread, so checkPause leaves its loop and the main
        // loop sees the stop. The interrupt cuts short the 50 ms poll sleep or a screen pause.
        this.running = false;
        this.resumePlay();
        this.interrupt();
    }

    /**
     * Only a flag is set. The thread notices it at its next checkPause, so an action already
     * executing still completes.
     */
    public void pausePlay() { this.paused = true; }

    public void resumePlay() {
        // notifyAll needs the lock. Because checkPause also wakes every 100 ms, a resume that
        // arrives just before its wait is delayed by at most that long.
        synchronized (this.pauseLock) {
            this.paused = false;
            this.pauseLock.notifyAll();
        }
    }

    public boolean isPaused() { return this.paused; }

    @Override
    public void run() {
        try {
            // Macro states: 2 = playing, 1 = stopped, 8 = aborted with error
            this.macro.setState(2);
            // A missing or empty model ends the run as stopped, not as failed.
            if (this.screens == null || this.screens.isEmpty()) {
                this.macro.logError("Macro is empty - no screens to execute.");
                this.macro.setState(1);
                return;
            }

            MacroScreen startScreen = null;
            // An unknown initial name falls back silently to the model's own start screen.
            if (this.initialScreenName != null && !this.initialScreenName.trim().isEmpty()) {
                startScreen = this.screens.getByName(this.initialScreenName);
            }
            if (startScreen == null) {
                startScreen = this.screens.getStartScreen();
            }
            if (startScreen == null) {
                this.macro.logError("No valid starting screen found in macro.");
                this.macro.setState(1);
                return;
            }

            List<MacroScreen> expectedScreens = new ArrayList<MacroScreen>();
            expectedScreens.add(startScreen);

            long lastTransitionTime = System.currentTimeMillis();
            int currentTimeout = this.screens.getTimeout() > 0
                    ? this.screens.getTimeout() : 10000;

            while (this.running && !this.isInterrupted()) {
                long pauseStart = System.currentTimeMillis();
                this.checkPause();
                // Time spent paused pushes the deadline back. For example, a 4000 ms pause during
                // a 10000 ms wait leaves the full remaining time once play resumes.
                lastTransitionTime += System.currentTimeMillis() - pauseStart;
                if (!this.running) break;

                MacroScreen matched = this.findMatchingScreen(expectedScreens);

                if (matched == null) {
                    long elapsed = System.currentTimeMillis() - lastTransitionTime;
                    // The check uses strict greater-than, so the wait fails only after more than
                    // currentTimeout ms without a match.
                    if (elapsed > currentTimeout) {
                        StringBuilder expectedNames = new StringBuilder();
                        for (MacroScreen s : expectedScreens) {
                            if (expectedNames.length() > 0) expectedNames.append(", ");
                            expectedNames.append(s.getName());
                        }
                        this.macro.logError("Macro timed out waiting for screen(s): ["
                                + expectedNames + "] after " + elapsed + "ms");
                        this.macro.setState(8);
                        break;
                    }
                    try { Thread.sleep(50); }
                    catch (InterruptedException e) { break; }
                    continue;
                }

                // The count is raised before the check, so with a limit of 3 the fourth
                // recognition exceeds it. A valid goto then resets the count and expects only that
                // screen, skipping this screen's actions.
                matched.incrementRecoCount();

                if (matched.getRecoLimit() > 0 &&
                    matched.getRecoCount() > matched.getRecoLimit()) {
                    String gotoScreen = matched.getRecoGoto();
                    if (gotoScreen != null && !gotoScreen.trim().isEmpty() &&
                        this.screens.contains(gotoScreen)) {
                        matched.resetRecoCount();
                        expectedScreens.clear();
                        expectedScreens.add(this.screens.getByName(gotoScreen));
                        lastTransitionTime = System.currentTimeMillis();
                        continue;
                    } else {
                        this.macro.logError("Recognition limit ("
                                + matched.getRecoLimit()
                                + ") exceeded on screen: " + matched.getName());
                        this.macro.setState(8);
                        break;
                    }
                }

                this.macro.notifyScreenMatching(matched);

                // A negative screen pause, -1 from the parser by default, means the macro-level
                // pause time is used.
                int screenPause = matched.getPauseTime() >= 0
                        ? matched.getPauseTime() : this.screens.getPauseTime();
                if (screenPause > 0) {
                    try { Thread.sleep(screenPause); }
                    catch (InterruptedException e) { break; }
                }

                MacroActions actions = matched.getActions();
                if (actions != null) {
                    for (MacroAction action : actions.getActions()) {
                        this.checkPause();
                        if (!this.running) break;
                        this.macro.notifyActionExecuting(action);
                        action.execute(this.macro, this.session);
                        // A cancelled prompt stops playback without an error. The finally block
                        // then turns the still-playing state into stopped.
                        if (action instanceof MacroActionPrompt &&
                            ((MacroActionPrompt) action).isCancelled()) {
                            this.running = false;
                            break;
                        }
                    }
                }

                if (!this.running) break;
                // An exit screen ends the run after its actions, even if next screens are listed.
                if (matched.isExitScreen()) {
                    this.macro.setState(1);
                    break;
                }

                MacroNextScreens nextScreens = matched.getNextScreens();
                if (nextScreens == null || nextScreens.isEmpty()) {
                    this.macro.setState(1);
                    break;
                }

                expectedScreens = new ArrayList<MacroScreen>();
                for (String nextName : nextScreens.getNextScreenNames()) {
                    MacroScreen ns = this.screens.getByName(nextName);
                    // Unknown names are skipped quietly; only an empty result counts as an error.
                    if (ns != null) expectedScreens.add(ns);
                }

                if (expectedScreens.isEmpty()) {
                    this.macro.logError("Next screens configured but none exist in macro: "
                            + nextScreens.getNextScreenNames());
                    this.macro.setState(8);
                    break;
                }

                lastTransitionTime = System.currentTimeMillis();
                currentTimeout = nextScreens.getTimeout() > 0 ? nextScreens.getTimeout()
                        : (this.screens.getTimeout() > 0 ? this.screens.getTimeout() : 10000);
            }
        } catch (Exception e) {
            this.macro.logError("Macro execution error: " + e.getMessage());
            this.macro.setState(8);
        } finally {
            // Only a run still in the playing state becomes stopped, so error state 8 is kept. A
            // halt that breaks out of the loop ends as stopped.
            if (this.macro.getState() == 2) {
                this.macro.setState(1);
            }
            if (this.screens != null) {
                for (MacroScreen s : this.screens.getScreens()) {
                    // Counts are reset so a later run of the same model starts from zero
                    // recognitions.
                    s.resetRecoCount();
                }
            }
        }
    }

    /**
     * Returns the first expected screen whose description matches the
     * session, or null when there is no session, no presentation space
     * or no match.
     */
    private MacroScreen findMatchingScreen(List<MacroScreen> expectedScreens) {
        if (this.session == null || this.session.GetPS() == null) return null;
        // The list is checked in order, so when several screens match, the earliest listed wins. A
        // screen without a description never matches.
        Iterator<MacroScreen> iterator = expectedScreens.iterator();
        while (iterator.hasNext()) {
            MacroScreen screen = iterator.next();
            if (screen.getDescription() != null && screen.getDescription().Matches(this.session)) {
                return screen;
            }
        }
        return null;
    }

    private void checkPause() {
        // Waits in 100 ms slices until resumed or halted. An interrupt while paused stops playback
        // altogether.
        while (this.paused && this.running) {
            synchronized (this.pauseLock) {
                try { this.pauseLock.wait(100); }
                catch (InterruptedException e) {
                    this.running = false;
                    break;
                }
            }
        }
    }
}
