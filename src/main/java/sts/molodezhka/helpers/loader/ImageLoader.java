package sts.molodezhka.helpers.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps server-provided theme data. parseJson stores tag/value pairs in the database, and
 * downloadAllBitmaps moves images into memoryCache and every other value into stringCacheTable.
 * The getters read those caches.
 */
public class ImageLoader {

    private MemoryCache memoryCache; // Кеш данных о картинке в памяти.
    // При его очистке нужно проверять наличие картинки в файле и если его нет искать в
    // Интернете.
    private FileCache fileCache; // Путь к папке, в которой лежит все загруженные картинки
    private Context mContext;// Контекст
    private ExecutorService executorService; // Пул из 5 потоков
    /**
     * Number of queuePicture downloads not yet finished: counted up before each thread starts and
     * down by the thread, always while holding the lock on this instance. waitFor polls it.
     */
    private int countThread = 0;
    private DBConnector mDateBase; // Доступ к БД
    private StringCacheTable
            stringCacheTable; // Кеш всех прочих данных, в основном - цвета, название
    // дивизионов (зарезервировано)
    private boolean
            isLastUpdate = true; // Проверка, что база данных в телефоне и на сервере актуальные,
    // если нет нужно перезалить данные
    private boolean isWiFiConnection = true;

    // Инициализация
    public ImageLoader (Context context) {
        this.mContext = context;
        this.memoryCache = new MemoryCache();
        this.fileCache = new FileCache(context);
        this.executorService = Executors.newFixedThreadPool(5);
        this.mDateBase = new DBConnector(context);
        this.countThread = 0;
        this.stringCacheTable = new StringCacheTable();
    }

    public int getSizeListDrawable() {
        return memoryCache.size();
    }

    public int getSizeListColor () {
        return stringCacheTable.size();
    }

    // Проверка, что есть подключение WiFi
    public boolean isWiFiConnection() {
        // Only Wi-Fi counts. On mobile data this returns false, and parseJson skips the refresh.
        ConnectivityManager connManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    // Для определенного числа потоков позовляет подождать пока все завершатся
    public void waitFor() {
        // Polls every 100 ms with no timeout and blocks the calling thread until countThread
        // reaches 0. An interrupt is logged and the wait continues.
        Long startFor = System.currentTimeMillis();
        while (countThread > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                LoggerUtil.i ("waitFor: Ошибка при задержках. Count thread: " + countThread);
            }
        }
    }

    // Проверка, что json загружался на сервер позже, чем было произведено локальное хранение
    public boolean isLastUpdate(JSONObject jObject) {
        // True only when the JSON has LastUpdate and the database has none or a different one.
        // Values are compared as strings, so any change, even to an older value, counts as newer.
        // A JSON without LastUpdate gives false.
        boolean result = false;
        String valueLastUpdateJson = null;
        String valueLastUpdateDB = null;

        // Получили дату json
        try {
            valueLastUpdateJson = jObject.getString("LastUpdate");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Если можно получить из json поле LastUpdate (хотя в зависимости от типа json этого может быть нельзя)
        if (valueLastUpdateJson!=null) {
            LoggerUtil.i("valueLastUpdateJson:" + valueLastUpdateJson);

            // Берем из БД такое поле
            mDateBase.openDB();
            valueLastUpdateDB = mDateBase.getValueByKey ("LastUpdate");
            mDateBase.closeDB();

            if (valueLastUpdateDB == null) {
              result = true;
            } else {
              LoggerUtil.i("valueLastUpdateDB:" + valueLastUpdateDB);

              // Если эти поля не совпали - то json загрузили совместо
              if (!valueLastUpdateDB.equals (valueLastUpdateJson)) {
                result = true;
              }
          }
        }
        return result;
    }

    // Парсит json и заносит в mDateBase данныее
    public void parseJson(JSONObject jObject) {
        // Refreshes only when the JSON is newer and Wi-Fi is up. The file cache is cleared first
        // so images are downloaded again; memoryCache and stringCacheTable are left as they are.
        // Every tag in Utils.picture, Utils.color and Utils.string must be present. A missing tag
        // throws and ends the loop, and rows already written stay.
        try {
            isLastUpdate = isLastUpdate(jObject);
            isWiFiConnection = isWiFiConnection();
            LoggerUtil.i("Wi-Fi connection: " + isWiFiConnection);

            // если json актуальный
            if (jObject != null && isLastUpdate && isWiFiConnection) {

                // Очищаем кеш
                clearCache();

                // Сюды запишем все названия тегов, которые будем обрабатывать
                ArrayList<String> listTags = new ArrayList<String>();

                // Названия классов, которые нужно обработать (мы их описали в json)
                ArrayList<String> drawableListTags = new ArrayList<String>();
                ArrayList<String> colorListTags = new ArrayList<String>();
                ArrayList<String> stringListTags = new ArrayList<String>();

                jObject.names();

                // Проинициализировали массивы со списками тегов
                Collections.addAll(drawableListTags, Utils.picture);
                Collections.addAll(colorListTags, Utils.color);
                Collections.addAll(stringListTags, Utils.string);

                // Обработаем все теги
                listTags.addAll(drawableListTags);
                listTags.addAll(colorListTags);
                listTags.addAll(stringListTags);

                mDateBase.openDB();
                for (int currentIndex = 0; currentIndex < listTags.size(); currentIndex++) {
                    String tagName = listTags.get(currentIndex);
                    String value = null;
                    // The extension test is case-sensitive. Image names become full URLs, so
                    // "logo.png" is stored as Utils.rootImageLink + "logo.png". Other values, such
                    // as colors, are stored unchanged.
                    if (jObject.getString(tagName).endsWith(".png") ||
                        jObject.getString(tagName).endsWith(".jpg") ||
                        jObject.getString(tagName).endsWith(".jpeg")) {

                        // TODO: Если необходим - то сделать сохранение самого файла на устройстве
                        value = Utils.rootImageLink + jObject.getString(tagName);
                    } else {
                        value = jObject.getString(tagName);
                    }
                    LoggerUtil.i("JSON Index tag:" + currentIndex + "; tagName:" + tagName +
                                       "; value:" + value);
                    RemoteObject remoteObject = new RemoteObject(tagName, value);
                    long rowId = mDateBase.getRemoteObjectId(remoteObject);
                    // -1 means there is no row yet for this tag, so it is inserted. Otherwise it
                    // is updated in place, keeping one row per tag.
                    if (rowId == -1) {
                      // Заносим в БД уникальный тег и значение
                      mDateBase.insert(remoteObject);
                    } else {
                      // Если тег уже есть - обновляем его значение
                      mDateBase.update(remoteObject, rowId);
                    }
                }
                mDateBase.closeDB();
            } else {
                // Also reached when the data is already current or Wi-Fi is off. The database
                // keeps its previous values.
                LoggerUtil.i("JSONObject is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerUtil.i("parseJson/Exception:" + e.getMessage());
        }
    }

    // Возвращает integer представление цвета abcdef => 0xffabcdef
    public int getColorIntByKey(String key) {
        // Colors are stored without "#". "abcdef" gives 0xffabcdef, and "80abcdef" gives alpha
        // 0x80. 0 means missing or unparseable, and "00000000" also yields 0, which callers cannot
        // tell apart.
        int result = 0;
        String colorString = stringCacheTable.get(key);
        LoggerUtil.i("COLOR: GET = " + key + " VALUE = " +
                           (colorString == null ? "null" : colorString));
        if (colorString != null) {
            try {
                result = Color.parseColor("#" + colorString);
            } catch (Throwable ex) {
                LoggerUtil.i("Throwable: " + ex.getMessage());
            }
        }
        return result;
    }

    // Возвращает String по тегу
    public String getStringByKey (String key) {
        String result = null;

        result = stringCacheTable.get(key);
        LoggerUtil.i("COLOR: GET = " + key + " VALUE = " + result);

        return result;
    }

    // Загружает картинки по данным из БД и заполняет stringCacheTable - кеш строк-цветов в памяти
    public void downloadAllBitmaps () {
        // Picture values are queued for background download, so this returns before they are in
        // memoryCache. Colors and strings are cached before it returns.
        int indexColor = 0, indexPicture = 0;
        mDateBase.openDB();
        for (RemoteObject currentRemoteObject : mDateBase.selectAll()) {
            String key = currentRemoteObject.getKey();
            String value = currentRemoteObject.getValue();
            if (value.endsWith(".png") || value.endsWith(".jpg") || value.endsWith(".jpeg")) {
                indexPicture++;
                LoggerUtil.i ("Picture Index: " + indexPicture + "; Key:" + key + "; Value: " + value);
                DisplayImage(key, value);
            } else {
                indexColor++;
                LoggerUtil.i ("Color Index: " + indexColor + "; Key:" + key + "; Value: " + value);
                stringCacheTable.put(key, value);
            }
        }
        mDateBase.closeDB();
    }

    // Определяет, откуда нужно загрузить картинку
    public void DisplayImage(String key, String url) {
        // Если в кеше нет картинки по этому тегу - ее нужно зачитать в кеш
        Bitmap bitmap = memoryCache.get(key);
        // Only memoryCache is checked here. The file cache is consulted inside the background
        // download.
        if (bitmap == null) {
           LoggerUtil.i("LoadImage " + key + " -> from internet");
           queuePicture(key, url);
        } else {
           LoggerUtil.i("LoadImage " + key + " -> from cache");
        }
    }

    public Drawable getDrawableByKey(String key) { return getDrawableByKey (key, false);}

    // Возвращает Drawable по тегу - активно используется
    public Drawable getDrawableByKey(String key, boolean isCalledWithoutCheck) {
        // Tries memory first, then the file saved under the database value, and never the network.
        // Each call wraps the bitmap in a new BitmapDrawable.
        Drawable result = null;
        Bitmap drawableBitmap = memoryCache.get(key);
        if (drawableBitmap != null) {
           result =
                          new BitmapDrawable(mContext.getResources(), drawableBitmap);
        } else {
           drawableBitmap = getBitmapByKey(key);
           result = drawableBitmap == null ? null :
                    new BitmapDrawable(mContext.getResources(), drawableBitmap);
        }
        return result;
    }

    // Возвращает Bitmap по тегу, возможно непроинициализированный
    public Bitmap getBitmapByKey(String key) {
        String valueFromDB = null;
        mDateBase.openDB();
        valueFromDB = mDateBase.getValueByKey(key);
        LoggerUtil.i("BITMAP: GET = " + key + " VALUE = " + valueFromDB);

        if (valueFromDB == null) return null;

        // Запрашиваем файл с нужной картинкой
        File bitmapFile = fileCache.getFile(valueFromDB);
        // Files are named from the stored URL, the same key getBitmap uses, so a downloaded image
        // is found here. Before the download finishes, decodeFile fails and null is returned.
        mDateBase.closeDB();

        // Создаем Bitmap из этого файла и возвращаем его
        Bitmap bitmap = null;
        try {
          bitmap = decodeFile(bitmapFile);
        } catch (FileNotFoundException ex) {
          ex.printStackTrace();
          LoggerUtil.i("FileNotFoundException: " + ex.getMessage());
        }
        return bitmap;
    }

    // Загружает картинку в отдельном потоке и кладет ее в кеш памяти
    private void queuePicture(String tag, String urlServer) {
        // Each call starts its own thread. A failed download leaves memoryCache unchanged.
        final String key = tag;
        final String url = urlServer;
        Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                  Bitmap bmp = getBitmap(url);
                  if (bmp != null) {
                    memoryCache.put(key, bmp);
                  }
                  LoggerUtil.i ("Key: " + key + "; put ID: " + url);
                  synchronized (ImageLoader.this) {
                    countThread--;
                  }
                }
            });
        // Counted before the start, so waitFor() cannot return before this download has begun.
        synchronized (ImageLoader.this) {
          countThread++;
        }
        thread.start();
    }

    // Для дебага - сохраняет bitmap готовую на устройстве
    private void saveBitmap(Bitmap bitmap) {
        try {
            File file = new File("/sdcard/1111");
            if (!file.exists()) {
                file.mkdirs();
            }
            String keySave = "example";
            File fileSave = new File(file.getAbsolutePath() + "/" + keySave + ".png");
            FileOutputStream out = new FileOutputStream(fileSave);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Возвращает Bitmap по ссылке - считывает ее из файла или загружает из Интернета
    private Bitmap getBitmap(String url) {
        // The file cache is tried first. On a miss the image is downloaded with redirects
        // followed, written to the cache file and decoded from there. Any download error gives
        // null and deletes the cache file, so a partial copy is not read later as a whole one.
        Bitmap b = null;
        File f = fileCache.getFile(url);
        try {
            b = decodeFile(f);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            LoggerUtil.i("FileNotFoundException:" + ex.getMessage() + "; url:" + url);
        }
        if (b != null) {
            return b;
        }

        try {
            Bitmap bitmap = null;
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(f);
            Utils.CopyStream(is, os);
            os.close();
            bitmap = decodeFile(f);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerUtil.i("download exception:" + ex.getMessage());
            f.delete();
            return null;
        }
    }

    // Декодирует Bitmap.
    private Bitmap decodeFile(File f) throws FileNotFoundException {
            // Decodes in two passes: bounds only, then with a power-of-two inSampleSize. The scale
            // doubles while both halved sides stay at least 1000. 4000x3000 gives scale 2
            // (2000x1500), 2500x2500 gives 2, and anything under 2000 on either side is decoded at
            // full size.
            int REQUIRED_SIZE = 1000;


            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);

            //Find the correct scale value. It should be the power of 2.
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE) break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            try {
                stream1.close();
                stream1 = null;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // A fresh stream is needed because the bounds pass consumed the first one.
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            try {
                stream2.close();
                stream2 = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

    /**
     * Only files are removed. Images already in memoryCache stay.
     */
    public void clearCache() {
        fileCache.clear();
    }
}
