/*
 * Caches values of type B keyed by a model plus a width and height, in an LruCache bounded by
 * maxSize. Keys are ModelKey objects drawn from one static pool: get borrows a key just for the
 * lookup and returns it at once, while put hands its key to the cache. The cache returns that key
 * to the pool when it evicts the entry.
 */
package app.data2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Queue;

import util.LruCache;
import util.Util;

public class ModelCache<A, B> {

    // maxSize	最大值，用来设置缓存的数量
    private final LruCache<ModelKey<A>, B> cachedModels;

    public ModelCache(long maxSize) {
        // Stored keys stay owned by the cache until eviction, when this override sends them back
        // to the pool for reuse.
        cachedModels = new LruCache<ModelKey<A>, B>(maxSize) {
            @Override
            protected void onItemEvicted(@NonNull ModelKey<A> key, @Nullable B value) {
                //当value从缓存中移除时候，调用这个方法
                key.recycle();
            }
        };
    }
    // 从缓存中取值，如果存在直接返回值，如果没有返回null
    @Nullable
    public B get(A model, int width, int height) {
        //ModelKey.obtain(model, width, height);表示放入缓存中的key
        //width、height表示具体的宽度、高度
        ModelKey<A> key = ModelKey.obtain(model, width, height);
        //在缓存数据表中get方法返回对应查找key对应的value
        B result = cachedModels.get(key);
        // The lookup key is needed only for the query, so it goes back to the pool at once and the
        // next obtain may reuse it.
        key.recycle();
        return result;
    }
    // 放入内存缓存
    public void put(A model, int width, int height, B value) {
        // This key is not recycled here because the cache keeps it as the entry's key.
        ModelKey<A> key = ModelKey.obtain(model, width, height);
        cachedModels.put(key, value);
    }

    // 二、ModelKey静态类
    @VisibleForTesting
    static final class ModelKey<A> {
        // 1.对象池，保存ModelKey对象
        private static final Queue<ModelKey<?>> KEY_POOL = Util.createQueue(0);

        //模型
        private A model;
        private int width;//宽度
        private int height;//高度

        private ModelKey() {
        }

        //调用obtain的时候说明从对象池中取出来，并且重置
        static <A> ModelKey<A> obtain(A model, int width, int height) {
            //从对象池中找到key
            ModelKey<A> key;
            synchronized (KEY_POOL) {
                // The unchecked cast is sound because init overwrites model, width and height
                // before the key is used.
                key = (ModelKey<A>) KEY_POOL.poll();
            }
            if (key == null) {//对象池里面没有这个ModelKey对象
                key = new ModelKey<A>();
            }
            //在使用之前重置
            key.init(model, width, height);
            return key;
        }

        private void init(A model, int width, int height) {
            //width、height、model都有具体值
            this.model = model;
            this.width = width;
            this.height = height;
        }

        //释放对象，放回对象池
        public void recycle() {
            synchronized (KEY_POOL) {
                KEY_POOL.offer(this);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ModelKey) {//判断是否为ModelKey类型的
                ModelKey<?> other = (ModelKey<?>) o;
                // Equal keys need the same width, the same height and equal models. The model must
                // be non-null, because both equals and hashCode call it directly.
                return width == other.width
                        && height == other.height
                        && model.equals(other.model);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // For example, height 2, width 3 and a model hash of 5 give (2*31+3)*31+5 = 2020.
            int result = height;
            result = 31 * result + width;
            result = 31 * result + model.hashCode();
            return result;
        }
    }
}
