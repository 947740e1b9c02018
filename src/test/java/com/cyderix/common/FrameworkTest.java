/*
 * Tests the framework's Task, which reports its progress to an IEventHandler owner, and
 * OneToManyLazyLoader, which loads a one-to-many relation from a SQLite database. The Task tests
 * make real requests and use AppTest's waitUntil to wait until the recording Owner has seen a
 * final operation.
 */
package com.cyderix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderix.common.annotation.sqlite.Id;
import com.cyderix.common.annotation.sqlite.OneToMany;
import com.cyderix.common.annotation.sqlite.Table;
import com.cyderix.common.base.IEvent;
import com.cyderix.common.base.IEventHandler;
import com.cyderix.common.base.Task;
import com.cyderix.common.db.sqlite.OneToManyLazyLoader;
import com.cyderix.shou.AppTest;
import com.cyderix.shou.config.TcServerApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class FrameworkTest extends AppTest {

    /** Records what a task tells its owner. */
    static class Owner implements IEventHandler {
        final List<Integer> ops = new ArrayList<>();
        final List<Task> tasks = new ArrayList<>();

        @Override
        public void handleTask(Task task, int op) {
            ops.add(op);
            tasks.add(task);
        }

        boolean ended() {
            // Any of these three counts as the end of a task, so waitUntil stops on a token,
            // success or failure report alike.
            return ops.contains(IEvent.OP_TOKEN) || ops.contains(IEvent.OP_SUCCESS) || ops.contains(IEvent.OP_FAIL);
        }
    }

    @Test
    public void taskHandsTheSignedAnswerToItsOwner() {
        Owner owner = new Owner();
        String url = TcServerApi.getRequestUrl(TcServerApi.businessUrl, "cityId=201&pageindex=1&pagesize=5&carSourceType=2");
        new Task(null, url, null, owner).execute();
        waitUntil("the answer", owner::ended);
        assertEquals(IEvent.OP_START, (int) owner.ops.get(0));
        // Start must come first and success last; other reports between them are allowed.
        assertEquals(IEvent.OP_SUCCESS, (int) owner.ops.get(owner.ops.size() - 1));
        String body = (String) owner.tasks.get(0).getResponseResult();
        assertTrue(body, body.contains("\"Success\":true") && body.contains("\"ItemCount\":35"));
    }

    @Test
    public void taskReportsAFailureWithItsMessage() {
        Owner owner = new Owner();
        new Task(null, "http://market.example/api/NoSuchPage?a=1", null, owner).execute();
        waitUntil("the failure", owner::ended);
        Task task = owner.tasks.get(owner.tasks.size() - 1);
        assertEquals(IEvent.OP_FAIL, (int) owner.ops.get(owner.ops.size() - 1));
        // A failed request reports its HTTP status in the message and leaves the task marked
        // cancelled.
        assertTrue(task.getStrMsg(), task.getStrMsg().contains("404"));
        assertTrue(task.isCanceled());
    }

    @Test
    public void aCancelledTaskTellsNothingMore() {
        Owner cancelled = new Owner();
        Task task = new Task(null, TcServerApi.getRequestUrl(TcServerApi.businessUrl, "cityId=201"), null, cancelled);
        task.execute();
        task.cancel(false);
        Owner later = new Owner();
        // A second task to the same address is run to its end, and then 300 ms more pass, giving
        // the cancelled task time to report if it were going to.
        new Task(null, TcServerApi.getRequestUrl(TcServerApi.businessUrl, "cityId=201"), null, later).execute();
        waitUntil("a later answer", later::ended);
        long end = System.currentTimeMillis() + 300;
        waitUntil("a while", () -> System.currentTimeMillis() > end);
        assertTrue(cancelled.ops.toString(), !cancelled.ended());
    }

    @Table(name = "car")
    public static class Car {
        @Id
        public int id;
        public String name;
        /**
         * manyColumn names the photo column that holds the owning car's id.
         */
        @OneToMany(manyColumn = "carId")
        public OneToManyLazyLoader<Car, Photo> photos;
    }

    @Table(name = "photo")
    public static class Photo {
        @Id
        public int id;
        public int carId;
        public String url;
    }

    @Test
    public void lazyLoaderReturnsTheRowsOfItsOwner() {
        // The photo table is created by hand, so the loader reads rows it did not write.
        MarsDb db = MarsDb.create(RuntimeEnvironment.getApplication(), "test.db");
        db.getDb().execSQL("CREATE TABLE photo (id INTEGER PRIMARY KEY, carId INTEGER, url TEXT)");
        // Photos 1 and 3 belong to car 7 and photo 2 to car 8, so car 7 must get exactly two, in
        // the order a.png then c.png.
        db.getDb().execSQL("INSERT INTO photo VALUES (1, 7, 'a.png'), (2, 8, 'b.png'), (3, 7, 'c.png')");
        Car car = new Car();
        car.id = 7;
        car.photos = new OneToManyLazyLoader<>(car, Car.class, Photo.class, db);
        List<Photo> photos = car.photos.getList();
        assertEquals(2, photos.size());
        assertEquals("a.png", photos.get(0).url);
        assertEquals("c.png", photos.get(1).url);

        Car empty = new Car();
        empty.id = 9;
        empty.photos = new OneToManyLazyLoader<>(empty, Car.class, Photo.class, db);
        // A car with no rows gets an empty list, not null.
        assertNotNull(empty.photos.getList());
        assertTrue(empty.photos.getList().isEmpty());
    }
}
