package common;

import java.util.ArrayDeque;

/**
 * A queue that keeps only the last {@code capacity} elements: offer drops the oldest when full.
 */
public class BoundedQueue<E> extends ArrayDeque<E> {

    private final int capacity;

    public BoundedQueue(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    @Override
    public boolean offer(E e) {
        // Only offer trims: add, push and addLast skip this override and can exceed capacity.
        if (size() >= capacity) {
            poll();
        }
        return super.offer(e);
    }
}
