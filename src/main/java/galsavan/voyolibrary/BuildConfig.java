package galsavan.voyolibrary;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "galsavan.voyolibrary";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.3.5";
  // Field from build type: release
  public static final String AUTOCODES_URL = "https://server.example/getAutoCodesURL.php";
  public static final String CONN_URL = "https://server.example/getConnectionState.php";
  public static final String DATA_URL = "https://server.example/getData.php";
  public static final String DEL_DTC_URL = "https://server.example/deleteScan.php";
  public static final String DTC_URL = "https://server.example/getDTCs.php";
  public static final String HIS_DTC_URL = "https://server.example/getHistoricalDTCs.php";
  public static final String IMAGE_URL = "https://server.example/Images/Vehicle/";
  public static final int MYLOG_LEVEL = 8;
  public static final String NHTSA_URL = "https://server.example/getRecallNotices.php";
  public static final String RECALL_URL = "https://server.example/recall.php";
  public static final int SERVER_PORT = 10009;
  public static final String SUPPORT_URL = "https://server.example/getSupportedFeatures.php";
  public static final String TERMS_URL = "https://server.example/terms.php?terms_id=";
  public static final String VOYOSERVER = "server.example";
  // Fields from the variant
  public static final Date BUILD_TIME = new Date(1606345263558L);
}
