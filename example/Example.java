import com.fenvetro.util.ExecutorProvider;
import com.fenvetro.util.ObservableHolder;
import com.fenvetro.util.ObservableState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Shows the library's observables; run from the project's root:
 * mvn -B -q compile && java -cp target/classes example/Example.java
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        // a map with a listener of one key and a listener of all keys
        ObservableHolder<String, Integer> prices = new ObservableHolder<>();
        prices.addListener("apple", c -> System.out.println("apple listener: apple = " + c.getSource().get("apple")));
        prices.addListener(null, c -> System.out.println("all-keys listener: " + c.getKey() + " = " + c.getSource().get(c.getKey())));
        prices.set("apple", 3);
        prices.set("pear", 5);

        // a read-only view follows the holder and refuses set
        ObservableHolder<String, Integer> view = ObservableHolder.unmodifiableHolder(prices);
        System.out.println("view: apple = " + view.get("apple"));
        try {
            view.set("apple", 4);
        } catch (UnsupportedOperationException e) {
            System.out.println("view refuses set");
        }

        // one value whose listeners are notified on an executor
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ObservableState<String> status = new ObservableState<>("idle", new ExecutorProvider.Reference(() -> executor));
        status.addListener(s -> System.out.println("state listener on " + Thread.currentThread().getName() + ": " + s.get()));
        status.set("running");
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
    }
}
