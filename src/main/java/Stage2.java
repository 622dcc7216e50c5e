import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the game's screens from the flow resource (written by tools/flow.py, which describes its
 * format) with Difficulty as its hooks: each frame it feeds the queued input and the
 * tick to the current state and follows the flow's handler for the result, fading, loading and
 * building menus on the way.
 */
public final class Stage2
{
    private static final int FADE_TIME = 400;
    private static final int RUN = 0;
    private static final int FADE_OUT = 1;
    private static final int LOAD = 2;

    private Difficulty hooks;
    private int[] flow;
    private int[] stateIds;
    private int[] stateAt;
    private int state = -1;
    private int record;
    private ItemList list;
    private int phase = LOAD;
    private boolean starting = true;
    private int target = -1;
    private int flags;
    private int code = -1;
    private int fadeTime = FADE_TIME;
    // Pending resource work of the transition, 3 ints each: kind, next id (-1 = unload), last id.
    private int[] queue = new int[48];
    private int queued;
    private int next;
    private int total;
    private int done;

    public Stage2(int flowResId, Difficulty hooks)
    {
        this.hooks = hooks;
        DataReader data = Canvas.loadAsset(flowResId);
        // Each entry is a signed 16-bit value in two bytes; an odd trailing byte is ignored.
        flow = new int[data.length() >> 1];
        try
        {
            for (int i = 0; i < flow.length; i++)
            {
                flow[i] = data.readShort();
            }
        }
        catch (EOFException e)
        {
            // not reached: the count comes from the length
        }
        // The flow opens with the start action, and the state count follows it.
        int at = skipAction(0);
        stateIds = new int[flow[at]];
        stateAt = new int[flow[at++]];
        for (int i = 0; i < stateIds.length; i++)
        {
            stateAt[i] = at;
            stateIds[i] = flow[at];
            // A state record has a 9-value header, whose last value is its item count.
            at += 9;
            for (int n = flow[at - 1]; n > 0; n--)
            {
                // An item is 5 values plus its choice labels, then its action.
                at = skipAction(at + 5 + flow[at + 4]);
            }
            for (int n = flow[at++]; n > 0; n--)
            {
                // A handler is its kind and its value, then its action.
                at = skipAction(at + 2);
            }
        }
        // The start action queues the first state's resources; update loads them one a frame.
        run(0);
    }

    private int skipAction(int at)
    {
        // An action is an op count, then 4 values per op: a count of 3 spans 13 values.
        return at + 1 + (flow[at] << 2);
    }

    private int find(int id)
    {
        for (int i = 0; i < stateIds.length; i++)
        {
            if (stateIds[i] == id)
            {
                return stateAt[i];
            }
        }
        return -1;
    }

    /** The handler of the current state for a result (kind 0) or a menu command (kind 1), or -1. */
    private int handler(int kind, int value)
    {
        int at = record + 9;
        for (int n = flow[at - 1]; n > 0; n--)
        {
            at = skipAction(at + 5 + flow[at + 4]);
        }
        for (int n = flow[at++]; n > 0; n--)
        {
            if (flow[at] == kind && flow[at + 1] == value)
            {
                return at + 2;
            }
            at = skipAction(at + 2);
        }
        return -1;
    }

    /** The action of the current menu's item, or -1. */
    private int itemAction(int id)
    {
        int at = record + 9;
        for (int n = flow[at - 1]; n > 0; n--)
        {
            if (flow[at] == id)
            {
                return at + 5 + flow[at + 4];
            }
            at = skipAction(at + 5 + flow[at + 4]);
        }
        return -1;
    }

    private void run(int at)
    {
        int end = skipAction(at);
        // Each op is a code and three arguments.
        for (at++; at < end; at += 4)
        {
            switch (flow[at])
            {
            case 1: hooks.runCommand(flow[at + 1]); break;
            case 2: hooks.onMenuSelect(flow[at + 1], flow[at + 2]); break;
            case 3:
                // A negative condition id asks for the condition not to hold.
                int condition = flow[at + 1];
                if (hooks.checkCondition(condition < 0 ? -condition : condition) == condition < 0)
                {
                    // Skips the next flow[at + 2] ops; with the loop's own step of 4, a value of 2
                    // skips exactly two ops.
                    at += flow[at + 2] << 2;
                }
                break;
            // An unconditional forward jump over that many ops.
            case 4: at += flow[at + 1] << 2; break;
            case 5:
            case 6:
                // Each entry holds 3 values and the queue holds 48, so one transition queues at
                // most 16 entries.
                queue[queued++] = flow[at + 1];
                queue[queued++] = flow[at] == 5 ? flow[at + 2] : -1;
                queue[queued++] = flow[at + 3];
                if (flow[at] == 5)
                {
                    // Only loads count toward progress: ids 2 to 4 add 3 steps.
                    total += flow[at + 3] - flow[at + 2] + 1;
                }
                break;
            case 7:
                if (Difficulty.isSlotSelectable(flow[at + 1]))
                {
                    target = flow[at + 1];
                    flags = flow[at + 2];
                    // Bit 0 fades out first, but only when a state is showing; the very first
                    // entry loads at once.
                    phase = (flags & 1) != 0 && state != -1 ? FADE_OUT : LOAD;
                    // fadeTime doubles as the fade-out clock.
                    fadeTime = 0;
                    // The state being left takes no more input, so its soft keys go.
                    Canvas.resetScreen();
                }
                break;
            default: break;
            }
        }
    }

    /**
     * Runs the pending unloads and loads, one load step a call when step is set. Returns true while
     * load steps remain.
     */
    private boolean load(boolean step)
    {
        while (next < queued)
        {
            int kind = queue[next];
            int id = queue[next + 1];
            if (id == -1)
            {
                // Unloads take no step and run as soon as they are reached.
                hooks.unloadResources(kind);
                next += 3;
                continue;
            }
            hooks.loadResources(kind, id);
            // sheets opened for later decoding are decoded now, before they are drawn
            while (ImageBank.getPendingCount() > 0)
            {
                ImageBank.loadNextPending();
            }
            done++;
            // The entry's next id advances in place until it passes the last one, so ids 2 to 4
            // take three steps.
            if (id < queue[next + 2])
            {
                queue[next + 1]++;
            }
            else
            {
                next += 3;
            }
            // After the last entry the loop ends and false is returned in the same call, so
            // enter() follows at once.
            if (step && next < queued)
            {
                return true;
            }
        }
        return false;
    }

    private void enter()
    {
        int previous = state;
        // target must be a state id of the flow; find gives -1 otherwise.
        record = find(target);
        state = target;
        target = -1;
        list = null;
        // Header value 1 equal to 1 marks a menu state, which gets an ItemList.
        if (flow[record + 1] == 1)
        {
            list = build();
        }
        if (done > 0)
        {
            // The first tick would carry the time the loading took.
            hooks.requestSkip();
        }
        // The queue is spent; clearing it also ends the first-load progress.
        queued = next = total = done = 0;
        starting = false;
        phase = RUN;
        // After a fade-out, the new state fades in from 0; otherwise the fade is already complete.
        fadeTime = (flags & 1) != 0 ? 0 : FADE_TIME;
        // Soft keys were cleared when the transition began; a drawn state keeps those its loading set.
        hooks.enterState(previous, state, list);
        if (list != null)
        {
            list.activate();
        }
        if (!Difficulty.isSoftKey(state))
        {
            Canvas.resetScreen();
        }
    }

    private ItemList build()
    {
        ItemList menu = new ItemList();
        hooks.addMenuEntry(state, menu, 1, flow[record + 7], flow[record + 2]);
        hooks.styleMenuItem(state, menu, 0);
        String title = flow[record + 4] != -1 ? hooks.getLabel(state, flow[record + 4], -1) : null;
        if (title != null)
        {
            hooks.addTextEntry(menu, title, null, 1);
        }
        hooks.styleMenuItem(state, menu, 1);
        int at = record + 9;
        // The step sits in the loop header, so hidden items are still skipped over correctly.
        for (int n = flow[at - 1]; n > 0; n--, at = skipAction(at + 5 + flow[at + 4]))
        {
            // An empty text hides the item.
            String text = hooks.getLabel(state, flow[at + 2], flow[at]);
            if (text == null)
            {
                continue;
            }
            if (flow[at + 4] == 0)
            {
                hooks.addOptionEntry(state, menu, flow[at], flow[at + 1], text, null, null, flow[at + 3]);
                continue;
            }
            String[] choices = new String[flow[at + 4]];
            for (int c = 0; c < choices.length; c++)
            {
                choices[c] = hooks.getLabel(state, flow[at + 5 + c], flow[at]);
            }
            hooks.addLabelEntry(state, menu, flow[at], text, null, null, choices, null, null, flow[at + 3]);
        }
        // Header values 5 and 6 give the values of slots 0 and 1; -1 leaves a slot unset.
        for (int slot = 0; slot < 2; slot++)
        {
            if (flow[record + 5 + slot] != -1)
            {
                hooks.setMenuValue(menu, flow[record + 5 + slot], slot);
            }
        }
        Difficulty.setMenuIndex(menu, flow[record + 3]);
        hooks.styleMenuItem(state, menu, 2);
        hooks.layoutMenu(menu);
        return menu;
    }

    public final void update(int delta)
    {
        int[] event;
        if (phase == FADE_OUT)
        {
            // Drains the input so keys pressed during a transition never reach the next state.
            while (Canvas.pollInput() != null)
            {
            }
            fadeTime += delta;
            if (fadeTime < FADE_TIME)
            {
                return;
            }
            phase = LOAD;
        }
        if (phase == LOAD)
        {
            while (Canvas.pollInput() != null)
            {
            }
            // The start and the game load one step a frame, so their bar can be drawn.
            if (!load(starting || (flags & 2) != 0))
            {
                enter();
            }
            return;
        }

        // Read before the input, which may change the language through the list.
        int language = Canvas.getLanguageIndex();
        while ((event = Canvas.pollInput()) != null)
        {
            if (list != null)
            {
                list.handleKey(event[0], event[1]);
            }
            hooks.onInput(state, event[0], event[1]);
        }
        // A language previewed on a list shows at once in the list's title.
        if (language != Canvas.getLanguageIndex() && list != null && flow[record + 4] != -1)
        {
            hooks.addTextEntry(list, hooks.getLabel(state, flow[record + 4], -1), null, 1);
            hooks.layoutMenu(list);
        }
        // The fade-in clock runs only while a state runs.
        if (fadeTime < FADE_TIME)
        {
            fadeTime += delta;
        }
        // 0 ends this tick, -1 passes on to the menu, and any other value is a result for a kind-0
        // handler.
        int result = hooks.handleKey(state, delta);
        if (result == 0)
        {
            return;
        }
        if (result != -1)
        {
            follow(0, result);
            return;
        }
        if (list != null && (event = list.update(delta)) != null)
        {
            // A choice item that changed ({1, item}) and the select command run the item's action;
            // other commands run the state's handler.
            int at = -1;
            if (event[0] == 1)
            {
                at = itemAction(event[1]);
            }
            else if (event[1] == list.commands[0])
            {
                at = itemAction(list.selected);
            }
            // A changed item with no action does nothing; a command with no item action goes to
            // the state's kind-1 handler.
            if (at == -1 && event[0] == 0)
            {
                follow(1, event[1]);
                return;
            }
            if (at != -1)
            {
                // The command, or the changed item's id, is kept for the overlay and fade drawing.
                code = event[1];
                run(at);
            }
        }
    }

    private void follow(int kind, int value)
    {
        int at = handler(kind, value);
        if (at != -1)
        {
            code = value;
            run(at);
        }
    }

    /** Progress of the first state's loading, 0 to 100, then -1. */
    public final int getProgress()
    {
        if (!starting)
        {
            return -1;
        }
        // Nothing to load counts as 100 instead of dividing by zero; 3 of 4 steps gives 75.
        return total == 0 ? 100 : done * 100 / total;
    }

    public final void paint(Graphics g)
    {
        // Other loads run within one update, so the state being left is still painted.
        if (phase == LOAD && !starting && (flags & 2) != 0)
        {
            hooks.drawWipe(g, total == 0 ? 100 : done * 100 / total);
            return;
        }
        // Before the first state is entered, there is nothing to draw.
        if (state == -1)
        {
            return;
        }
        if (list != null)
        {
            hooks.paintMenu(state, g, list);
        }
        else
        {
            hooks.paintState(state, g);
        }
    }

    /** Fades out of the state being left and into the one entered. */
    public final void paintOverlay(Graphics g)
    {
        if (phase == FADE_OUT)
        {
            hooks.drawOverlay(0, code, state, fadeTime, g);
        }
        else if (phase == RUN && fadeTime < FADE_TIME)
        {
            hooks.drawFade(1, code, fadeTime);
        }
    }

    /** The flow has no pointer targets. */
    public final void handlePointer(int x, int y)
    {
    }

    /** Engine event 1: the game is hidden or paused. */
    public final void pause()
    {
        hooks.setPaused(true);
    }

    /** Engine event 5: shown again; the next tick restarts the music and pauses a running game. */
    public final void resume()
    {
        hooks.setPaused(false);
        hooks.requestRedraw();
    }

    /** Engine event 4: the screen size changed. */
    public final void sizeChanged()
    {
        hooks.relayout();
        if (list != null)
        {
            hooks.layoutMenu(list);
        }
    }

    /** The MIDlet is started again. */
    public final void reset()
    {
        hooks.requestRedraw();
    }
}
