package rx.core.disposables;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Subscriptions that are disposed together. After dispose, added ones are disposed at once.
 */
public class DisposableGroup {

    private final CompositeDisposable disposables = new CompositeDisposable();

    public boolean addAll(Disposable... items) {
        return disposables.addAll(items);
    }

    public void dispose() {
        disposables.dispose();
    }
}
