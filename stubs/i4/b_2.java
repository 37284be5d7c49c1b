// Stand-in for the chart library's adapter (the library is served by no registry here).
package i4;

import java.util.ArrayList;
import java.util.List;

/** Supplies the chart's points: c() their count, e(i) the item, g(i) its y value. */
public abstract class b_2 {
    private final List<Runnable> observers = new ArrayList<>();

    public abstract int c();

    public abstract Object e(int index);

    public abstract float g(int index);

    /** Tells the charts showing this adapter that its data changed. */
    public void i() {
        for (Runnable observer : observers) observer.run();
    }

    void register(Runnable observer) {
        observers.add(observer);
    }

    void unregister(Runnable observer) {
        observers.remove(observer);
    }
}
