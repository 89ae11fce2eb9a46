/*
 * Event-queue event that, when processed, hands the outer value of its SetDndTask to
 * CoreMain.processDnd.
 */
package com.milalia.eptt.core.impl;

import com.milalia.eptt.core.eventqueue.EventQueue;

final class DndEvent extends EventQueue.Event2
{
    private CoreMain.SetDndTask task;

    DndEvent(CoreMain.SetDndTask task)
    {
        this.task = task;
    }

    @Override
    public final void process()
    {
        CoreMain.processDnd(task.outer);
    }
}
