package com.obvaria.sbt_integration;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.obvaria.sbt_integration.kingswood";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.1.2";
  public static final String FLAVOR = "kingswood";
  public static final String about = "";
  public static final String emailSupport = "support@mail.example";
  public static final Boolean haveBalance = false;
  public static final Boolean iconChild = false;
  public static final Integer idSchool = 37;
  public static final Boolean isAlertPoint = true;
  public static final Boolean isArrivingLate = false;
  public static final Boolean isBookingService = true;
  public static final Boolean isCalendar = false;
  public static final Boolean isChangeRouteAvailable = false;
  public static final Boolean isContactUsAvailable = true;
  public static final Boolean isForgotUsername = false;
  public static final Boolean isMenuSBT = true;
  public static final Boolean isOneTimePassword = true;
  public static final Boolean isPaymentMethods = false;
  public static final Boolean isPoweredBy = false;
  public static final Boolean isRouteAssignmentAvailable = true;
  public static final Boolean isRouteCancellationAvailable = true;
  public static final Boolean isSignUp = false;
  public static final Boolean isSocialNetworks = false;
  public static final Boolean isSpinnerRoutes = false;
  public static final Boolean isVTC = false;
  public static final String socketPosition = "https://ws.service.example:3004";
  public static final String subjectEmailSupport = "SchoolBusTracker - Support ";
  public static final String urlBase = "https://api.service.example/api/Api/";
  public static final String urlSocket = "https://ws.service.example";
  public static final String GCM_DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";
}
