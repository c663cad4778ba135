package com.Garvalix.CoranRadio;

final class RefreshRunnable implements Runnable {

    /** The holder. */
    final ServiceHolder holder;

    /**
     * Instantiates a new refresh runnable.
     * 
     * @param sh the service holder
     */
    RefreshRunnable(ServiceHolder sh) {
        holder = sh;
    }

    @Override
    public final void run() {
        // Order matters: clear runs first, so update starts from an emptied service.
        holder.service.clear();
        holder.service.update();

    }

}
