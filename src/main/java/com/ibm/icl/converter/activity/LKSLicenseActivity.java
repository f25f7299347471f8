/*
 * Turns one license-server log entry into a license activity record, or rebuilds one from stored
 * string values through the long constructor. For log input, a caller sets the timestamp with
 * setDateTime, the action with setType and then the rest of the line with setDetails. setType must
 * come first because setDetails and its helpers branch on the activity type. For check-ins,
 * setDateTime must also come before setDetails, because their identifier embeds the start time.
 * setDetails splits the line with one of two regular expressions, resolves the product name
 * through LMSTATParser's feature map, decodes TLSTOK checkout data and builds a composite
 * identifier string.
 */
package com.ibm.icl.converter.activity;

import com.ibm.icl.lks.statistics.LMSTATParser;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LKSLicenseActivity implements ILicenseActivity {

  /**
   * Parses the logger's unpadded day-month-year time, attaches the offset the system zone has at
   * the moment of the call, and stores the same instant in UTC; for example 15:09:04 read on a
   * host at +01:00 is stored as 14:09:04 UTC. Text in any other shape throws
   * DateTimeParseException.
   */
  public void setDateTime(String loggedDateTime) {
    /*
     * String loggedDateTime = "19-12-2016 15:9:4" -> strings of single characters for day, month and hours:minutes:seconds - in case of double digits a leading zero
     * is added Effective format w/ leading zero would be "dd-MM-yyyy HH:mm:ss" - however does not match what is in the debug log.
     */

    // Parse the logged timestamp to a date time
    LocalDateTime effectiveDateTime = LocalDateTime.parse(loggedDateTime, datetimeFormatter);
    // Apply the system's current offset to the parsed timestamp
    OffsetDateTime effectiveOffsetDateTime = effectiveDateTime.atOffset(ZoneOffset.systemDefault().getRules().getOffset(Instant.now()));
    // Convert to UTC
    startDateTime = effectiveOffsetDateTime.atZoneSameInstant(ZoneId.of("UTC"));
  }

  public void setType(String loggedType) {
    // Any string other than the five listed leaves activityType unchanged, which is null on a
    // fresh instance, and later code compares against that value.
    switch (loggedType) {
      case "OUT":
        activityType = EnumLicenseActivityType.CHECKOUT;
        break;
      case "IN":
        activityType = EnumLicenseActivityType.CHECKIN;
        break;
      case "DENIED":
        activityType = EnumLicenseActivityType.DENIED;
        break;
      case "START":
        activityType = EnumLicenseActivityType.START;
        break;
      case "SWITCH-TO":
        activityType = EnumLicenseActivityType.SWITCHTO;
        break;
    }
  }

  @SuppressWarnings("null")
  @Override
  public void setDetails(String loggedDetails) {
    // Start and switch-to entries carry no checkout details, so none of the line is parsed for
    // them.
    if (activityType == EnumLicenseActivityType.START || activityType == EnumLicenseActivityType.SWITCHTO ) {
      return;
    }
    Matcher lineMatcher = null;

    // denied lines carry an extra group with the denial text before the checkout data
    if (activityType == EnumLicenseActivityType.DENIED) {
      lineMatcher = patternLicenseDenied.matcher(loggedDetails);
    } else {
      lineMatcher = patternLicenseGranted.matcher(loggedDetails);
    }
    // matches() must run before group() can return the captured text.
    lineMatcher.matches();
    // The granted pattern has 10 groups and the denied pattern 11, so case 11 below is reached
    // only for denied lines.
    int noOfGroups = lineMatcher.groupCount();

    // Groups are read in ascending order, which later cases rely on: feature from group 1 and the
    // duplicate setting from group 8 are set before groups 10 and 11 use them. Group 4, the first
    // token inside the braces, has no case and is dropped.
    for (int iLoopCounter = 1; iLoopCounter <= noOfGroups; iLoopCounter++ ) {
      String currentGroup = lineMatcher.group(iLoopCounter);
      switch (iLoopCounter) {
        case 1: // feature
          feature = currentGroup;
          break;
        case 2: // userid
          userId = currentGroup;
          break;
        case 3: // host
          hostname = currentGroup;
          /*
           * in this case, the hostname might be empty, example may have only one white space separating the hostname and display
           */
          break;
        case 5: // display
          display = currentGroup;
          break;
        case 6: // process id
          // Group 6 is free text, so Long.valueOf throws NumberFormatException if the third brace
          // token is not a number.
          processId = Long.valueOf(currentGroup);
          break;
        case 7: // linger time in seconds
          lingerInSeconds = Long.valueOf(currentGroup);
          break;
        case 8: // duplicate group
          // determineDuplicateGrouping reads activityType, so setType must already have been
          // called.
          dupGroupSetting = determineDuplicateGrouping(Integer.valueOf(currentGroup));
          break;
        case 9: // number of licenses
          licenseCount = Integer.valueOf(currentGroup);
          break;
        case 10:
          if (activityType == EnumLicenseActivityType.DENIED) {
            denialDetail = extractDenialCode(currentGroup);
          } else {
            // determineProductName runs first because for the plain TLSTOK feature it may rewrite
            // feature and userId, and determineIdentifier then builds from the rewritten values.
            determineProductName(currentGroup);
            // currentGroup: this contains checkout data (section in brackets)
            checkoutData = currentGroup;
            determineIdentifier();
          }
          break;
        // For denied lines the identifier joins feature, role, user, host and display with ===
        // whatever the duplicate setting; jazzRole shows as null unless the checkout data supplied
        // one.
        case 11:
          determineProductName(currentGroup);
          // currentGroup: this contains checkout data (section in brackets)
          checkoutData = currentGroup;
          if (feature.startsWith("TLSTOK")) {
            licenseType = EnumLicenseType.TOKENS;
          } else {
            licenseType = EnumLicenseType.LKS_FLOATING;
          }
          identifier = feature + "===" + jazzRole + "===" + userId + "===" + hostname + "===" + display;
          break;
      }
    }
  }


  /**
   * Check-ins always get NONE. Otherwise the logged number picks the grouping: dup=11 on a
   * checkout gives USER_HOST and dup=15 gives USER_HOST_DISPLAY. Any number not listed, including
   * 0, gives NONE.
   */
  private EnumDuplicateGrouping determineDuplicateGrouping(int loggedDupGroupNumber) {
    if (activityType.equals(EnumLicenseActivityType.CHECKIN)) {
      return EnumDuplicateGrouping.NONE;
    }
    switch (loggedDupGroupNumber) {
      case 1:
      case 9:
        return EnumDuplicateGrouping.USER;
      case 3:
      case 11:
        return EnumDuplicateGrouping.USER_HOST;
      case 7:
      case 15:
        // DUP_SAME_UHD: same user/host/display, counted once
        return EnumDuplicateGrouping.USER_HOST_DISPLAY;
      case 8:
        // DUP_VENDOR_STRING: same vendor string, counted once
        return EnumDuplicateGrouping.VENDOR;
      default:
        return EnumDuplicateGrouping.NONE;
    }
  }

  /**
   * Sets the license type from the TLSTOK prefix, chooses the identifying fields from the
   * duplicate setting and prefixes the feature: feature F, user u, host h with USER_HOST gives
   * F===u===h, while NONE and USER both give F===u. For check-ins this is replaced by a longer
   * chain repeating process id, feature, user, host, display, checkout data and the start time.
   */
  private void determineIdentifier() {
    if (feature.startsWith("TLSTOK")) {
      licenseType = EnumLicenseType.TOKENS;
    } else {
      licenseType = EnumLicenseType.LKS_FLOATING;
    }
    switch (this.dupGroupSetting) {
      case NONE:
        identifier = userId;
        break;
      case USER:
        identifier = userId;
        break;
      case USER_HOST:
        identifier = userId + "===" + hostname;
        break;
      case USER_HOST_DISPLAY:
        identifier = userId + "===" + hostname + "===" + display;
        break;
      case VENDOR:
        identifier = checkoutData;
        break;
    }
    identifier = feature + "===" + identifier;

    if (activityType.equals(EnumLicenseActivityType.CHECKIN)) {
      identifier = feature + "===" + processId + "===" + feature
                 + "===" + userId + "===" + processId + "===" + feature + "===" + userId + "===" + hostname
                 + "===" + processId + "===" + feature + "===" + userId + "===" + hostname + "===" + display
                 + "===" + processId + "===" + feature + "===" + checkoutData
                 + "===" + processId + "===" + startDateTime;
    }

  }

  /**
   * Only a feature exactly equal to TLSTOK is decoded from the checkout data; any other feature,
   * including longer TLSTOK-prefixed ones, is looked up by name with Unknown passed as the
   * fallback.
   */
  private void determineProductName(String loggedCheckOutData) {
    // for the generic TLSTOK feature the product name is taken from the checkout data
    if (feature.equals("TLSTOK")) {
      parseCheckOutData(loggedCheckOutData);
    } else {
      product = LMSTATParser.getFeatureToProductNameMap().getString(feature, "Unknown");
    }
  }

  // parsing logged checkoutdata and extract username, product name and/ or jazzRole
  private void parseCheckOutData(String loggedCheckOutData) {
    // Four forms are tried in turn, each needing to match the whole text: user, s, product and
    // jazzrole sections; the same without jazzrole; a product name before a user section; and
    // finally the whole text. Group 2 is never used, and lookup keys have spaces replaced by
    // underscores.
    Pattern patternCheckOutData = Pattern.compile("#u#(.*)#u##s#(.*)#s##p#(.*)#p##jazzrole#(.*)#jazzrole#");
    Matcher matcherCheckOutData = patternCheckOutData.matcher(loggedCheckOutData);
    if (matcherCheckOutData.matches()) {
      // userid exists
      userId = matcherCheckOutData.group(1);
      product = LMSTATParser.getFeatureToProductNameMap().getString(matcherCheckOutData.group(3).replaceAll(" ", "_"), "Unknown");
      jazzRole = matcherCheckOutData.group(4);
      // The feature is rebuilt from the mapped product name, so an unmapped key yields
      // TLSTOK_Unknown.
      feature = "TLSTOK_" + product;
    } else {
      // try pattern without jazzRole definition
      patternCheckOutData = Pattern.compile("#u#(.*)#u##s#(.*)#s##p#(.*)#p#");
      matcherCheckOutData = patternCheckOutData.matcher(loggedCheckOutData);
      if (matcherCheckOutData.matches()) {
        // userid exists
        userId = matcherCheckOutData.group(1);
        String groupData = matcherCheckOutData.group(3);
        // Example: #u#u1#u##s#s1#s##p#My Tool===R#p# fails the first pattern and matches here, so
        // My_Tool is looked up and jazzRole becomes R.
        if (groupData.contains("===")) {
          // product configured as TLSTOK_<ToolName>===<RoleToken>
          product = LMSTATParser.getFeatureToProductNameMap().getString(groupData.split("===")[0].replaceAll(" ", "_"), "Unknown");
          jazzRole = groupData.split("===")[1];
        } else {
          product = LMSTATParser.getFeatureToProductNameMap().getString(groupData.replaceAll(" ", "_"), "Unknown");
        }
        feature = "TLSTOK_" + product;
      } else {
        // try pattern with the product name in front of the user section
        patternCheckOutData = Pattern.compile("(.*)#u#(.*)#u#");
        matcherCheckOutData = patternCheckOutData.matcher(loggedCheckOutData);
        // Here userId is not taken from the user section, and the feature suffix is the raw text
        // before #u#, not the mapped name.
        if (matcherCheckOutData.matches()) {
          product = LMSTATParser.getFeatureToProductNameMap().getString(matcherCheckOutData.group(1).replaceAll(" ", "_"), "Unknown");
          feature = "TLSTOK_" + matcherCheckOutData.group(1);
        } else {
          // With no markers, the whole text with underscores is the lookup key, and the unchanged
          // text is the feature suffix.
          product = LMSTATParser.getFeatureToProductNameMap().getString(loggedCheckOutData.replaceAll(" ", "_"), "Unknown");
          feature = "TLSTOK_" + loggedCheckOutData;
        }
      }
    }
  }

  /**
   * Skips the first 17 characters of the denial text and keeps what comes before the first "
   * error". Text shorter than 17 characters throws StringIndexOutOfBoundsException, and a
   * remainder without " error" returns -4. For example, if the text from its 18th character reads
   * "-8 error ...>", the result is -8.
   */
  private String extractDenialCode(String denialReason) {
    String code = null;
    /*
     * format: <....-8...> or <...-96....>
     */
    code = denialReason.substring(17);
    code = (-1 == code.indexOf(" error")) ? null : code.substring(0, code.indexOf(" error"));
    return (null == code) ? "-4" : code;
  }

  /**
   * Rebuilds an activity from stored values. Type names go through Enum.valueOf, so an unknown
   * name throws IllegalArgumentException. Times are parsed with an offset written as +01:00 or in
   * the short X form such as Z, then moved to UTC. An end time that is null or the text null
   * leaves endDateTime null. Process id, duplicate setting, denial detail and checkout data keep
   * their field defaults.
   */
  public LKSLicenseActivity(String feature, String productName, String jtsroleName, String licenseType, String userName, String hostName, String display, String activityType,
      String startTime, String endTime, int checkOutCount, int licenseCount, int lingerPeriod, String identifier) {
    super();
    this.feature = feature;
    this.product = productName;
    this.jazzRole = jtsroleName;
    this.licenseType = EnumLicenseType.valueOf(licenseType);
    this.userId = userName;
    this.hostname = hostName;
    this.display = display;
    this.lingerInSeconds = lingerPeriod;
    this.activityType = EnumLicenseActivityType.valueOf(activityType);
    ZonedDateTime effectiveDateTime = ZonedDateTime.parse(startTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][X]").withLocale(Locale.getDefault()));
    this.startDateTime = effectiveDateTime.withZoneSameInstant(ZoneId.of("UTC"));
    st_logger.trace(startDateTime);
    if (null != endTime && !endTime.equals("null")) {
      effectiveDateTime = ZonedDateTime.parse(endTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][X]").withLocale(Locale.getDefault()));
      this.endDateTime = effectiveDateTime.withZoneSameInstant(ZoneId.of("UTC"));
      st_logger.trace(endDateTime);
    }
    // The count is narrowed to short, so values outside -32768 to 32767 wrap.
    this.noOfCheckOuts = (short) checkOutCount;
    this.licenseCount = licenseCount;
    this.identifier = identifier;
  }

  /**
   * The formatter is static, so each no-argument construction replaces the one every instance's
   * setDateTime uses. The new locale is built from the default locale's three-letter language and
   * country codes and its variant.
   */
  public LKSLicenseActivity() {
    super();
    datetimeFormatter =  datetimeFormatter.withLocale(new Locale(Locale.getDefault().getISO3Language(), Locale.getDefault().getISO3Country(), Locale.getDefault().getVariant()));
  }

  @Override
  public String getFeature() {
    return feature;
  }

  @Override
  public String getProductName() {
   return product;
  }

  @Override
  public String getJTSRoleName() {
    return jazzRole;
  }

  @Override
  public ZonedDateTime getStartTime() {
    return startDateTime;
  }

  @Override
  public EnumLicenseType getLicenseType() {
    return licenseType;
  }

  @Override
  public ZonedDateTime getEndTime() {
    return endDateTime;
  }

  @Override
  public EnumLicenseActivityType getType() {
    return activityType;
  }

  @Override
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public int getCheckoutCount() {
    // The short counter is widened to int here.
    return noOfCheckOuts;
  }

  @Override
  public String getUsername() {
    return userId;
  }

  @Override
  public String getHostname() {
    return hostname;
  }

  @Override
  public String getDisplay() {
    return display;
  }

  @Override
  public EnumDuplicateGrouping getDUPGroupSetting() {
    return dupGroupSetting;
  }

  @Override
  public long getLingerPeriod() {
    return lingerInSeconds;
  }

  @Override
  public boolean wasBeanActiveBeforeRestart() {
    return wasActiveBeforeServerRestart;
  }

  @Override
  public void setStartTime(ZonedDateTime dateTime) {
    startDateTime = dateTime;
  }

  @Override
  public void setEndTime(ZonedDateTime dateTime) {
    endDateTime = dateTime;
  }

  @Override
  public void incrementCheckoutCount() {
    // No bound is checked, so the short counter wraps past 32767.
    noOfCheckOuts++;
  }

  @Override
  public void decrementCheckoutCount() {
    // No lower bound is checked, so the count can go to zero or below.
    noOfCheckOuts--;
  }

  @Override
  public int getLicenseCount() {
    return licenseCount;
  }

  @Override
  public void setLicenseCount(int count) {
    licenseCount = count;
  }

  @Override
  public void markBeanActiveBeforeRestart(boolean status) {
    wasActiveBeforeServerRestart = status;
  }

  @Override
  public String getDenialDetail() {
    return this.denialDetail;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Product, role, identifier and denial detail are left out; ABR is the before-restart flag.
    sb.append("Action :- ").append(activityType).append("; ")
      .append("Feature :- ").append(feature).append("; ")
      .append("User :- ").append(userId).append("; ")
      .append("Host :- ").append(hostname).append("; ")
      .append("Display :- ").append(display).append("; ")
      .append("Process Id :- ").append(processId).append("; ")
      .append("Start :- ").append(startDateTime).append("; ")
      .append("End :- ").append(endDateTime).append("; ")
      .append("Linger :- ").append(lingerInSeconds).append("; ")
      .append("COC :- ").append(noOfCheckOuts).append("; ")
      .append("Licenses :- ").append(licenseCount).append("; ")
      .append("ABR :- ").append(wasBeanActiveBeforeRestart());
    return sb.toString();
  }

  private ZonedDateTime startDateTime = null;
  private ZonedDateTime endDateTime = null;
  private EnumLicenseActivityType activityType = null;
  private String userId = null;
  private String feature = null;
  private String product = null;
  private EnumLicenseType licenseType = null;
  private String hostname = null;
  private String display = null;
  /**
   * Only setDetails sets this; otherwise it stays 0.
   */
  private long processId = 0;
  private long lingerInSeconds = 0;
  private EnumDuplicateGrouping dupGroupSetting = null;
  private int licenseCount = 0;
  private String jazzRole = null;
  private String identifier = null;
  private String denialDetail = null;
  private String checkoutData = null;
  /**
   * Starts at 1, so a new activity counts as one checkout before any increment.
   */
  private short noOfCheckOuts = 1;
  private boolean wasActiveBeforeServerRestart = false;  // true: bean was active before server restart; false: bean started after server restart

  /**
   * Unpadded fields let single-digit day, month, hour, minute and second parse. The field is not
   * final, so the no-argument constructor can reassign it.
   */
  private static DateTimeFormatter datetimeFormatter = DateTimeFormatter.ofPattern("d-M-yyyy H:m:s");
  /**
   * Groups 1 to 3 are feature, user and host, groups 4 to 6 are the three space-separated tokens
   * inside braces, then come linger seconds, the dup number and the license count, with group 10
   * holding the bracketed checkout data.
   */
  private static final String LICENSE_GRANTED_LINE = "(.*),(.*),(.*),\\{(.*) (.*) (.*)\\},(\\d+) sec,dup=(\\d+),(\\d+) licenses,\\[(.*)\\]";
  /**
   * This matches the granted layout but adds an angle-bracketed denial text as group 10, which
   * moves the checkout data to group 11.
   */
  private static final String LICENSE_DENIED_LINE  = "(.*),(.*),(.*),\\{(.*) (.*) (.*)\\},(\\d+) sec,dup=(\\d+),(\\d+) licenses,(<.* -*\\d+ .*>),\\[(.*)\\]";

  private static final Pattern patternLicenseGranted;
  static {
    patternLicenseGranted = Pattern.compile(LICENSE_GRANTED_LINE);
  }

  private static final Pattern patternLicenseDenied;
  static {
    patternLicenseDenied = Pattern.compile(LICENSE_DENIED_LINE);
  }

  private static final Logger st_logger = LogManager.getLogger(LKSLicenseActivity.class);
}
