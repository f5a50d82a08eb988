/*
 * Immutable event carrying one boolean, isGrid, fixed at construction.
 */
package lordario.good_songs.events;

public class OnViewsModeChangeEvent {
    private boolean isGrid;

    public OnViewsModeChangeEvent(boolean isGrid) {
        this.isGrid = isGrid;
    }

    public boolean isGrid() {
        return isGrid;
    }
}
