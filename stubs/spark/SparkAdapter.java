// Stand-in for the chart library's adapter (the library is served by no registry here).
package spark;

import java.util.ArrayList;
import java.util.List;

/** Supplies the chart's points: getCount() their count, getItem(i) the item, getY(i) its y value. */
public abstract class SparkAdapter {
    private final List<Runnable> observers = new ArrayList<>();

    public abstract int getCount();

    public abstract Object getItem(int index);

    public abstract float getY(int index);

    /** Tells the charts showing this adapter that its data changed. */
    public void notifyDataSetChanged() {
        for (Runnable observer : observers) observer.run();
    }

    void register(Runnable observer) {
        observers.add(observer);
    }

    void unregister(Runnable observer) {
        observers.remove(observer);
    }
}
