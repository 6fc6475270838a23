/*
 * Defines one protobuf enum of capability codes numbered 0 through 47, plus an UNRECOGNIZED
 * sentinel, together with the protobuf file descriptor that describes it. Loading the outer class
 * runs a static block that parses serialized descriptor data and stores the result in a static
 * field. The enum reaches that field through getDescriptor().getEnumTypes().get(0). Number lookups
 * all funnel into forNumber: the deprecated valueOf(int) and the shared EnumLiteMap both call it.
 * Descriptor lookups go the other way, through ordinals and the cached VALUES array, so
 * declaration order must match the descriptor's value order.
 */
package com.elverel.domain.authorization.protobuf;

public final class CapOuterClass {
  /**
   * Private so the class only serves as a holder of static members and is never instantiated.
   */
  private CapOuterClass() {}
  /**
   * Empty because nothing here declares extensions, so there is nothing to add to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry is a subclass of ExtensionRegistryLite, so this overload exists only so
   * callers holding the full registry type resolve to a method.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast picks the lite overload, so both overloads do the same thing, which here is
    // nothing.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf enum {@code com.elverel.domain.authorization.protobuf.Cap}
   */
  public enum Cap
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>READ = 0;</code>
     */
    READ(0),
    /**
     * <code>WRITE = 1;</code>
     */
    WRITE(1),
    /**
     * <code>FILTER = 2;</code>
     */
    FILTER(2),
    /**
     * <code>EXCLUDE = 3;</code>
     */
    EXCLUDE(3),
    /**
     * <code>KEEP_ONLY = 4;</code>
     */
    KEEP_ONLY(4),
    /**
     * <code>ADD_COMMENT = 5;</code>
     */
    ADD_COMMENT(5),
    /**
     * <code>VIEW_COMMENTS = 6;</code>
     */
    VIEW_COMMENTS(6),
    /**
     * <code>ADMINISTRATOR = 7;</code>
     */
    ADMINISTRATOR(7),
    /**
     * <code>CREATE_GROUPS = 8;</code>
     */
    CREATE_GROUPS(8),
    /**
     * <code>DELETE = 9;</code>
     */
    DELETE(9),
    /**
     * <code>CHANGE_PERMISSIONS = 10;</code>
     */
    CHANGE_PERMISSIONS(10),
    /**
     * <code>RENAME = 11;</code>
     */
    RENAME(11),
    /**
     * <code>TRANSFER_OWNERSHIP = 12;</code>
     */
    TRANSFER_OWNERSHIP(12),
    /**
     * <code>CHANGE_HIERARCHY = 13;</code>
     */
    CHANGE_HIERARCHY(13),
    /**
     * <code>PROJECT_LEADER = 14;</code>
     */
    PROJECT_LEADER(14),
    /**
     * <code>PUBLISH = 15;</code>
     */
    PUBLISH(15),
    /**
     * <code>SHARE_VIEW = 16;</code>
     */
    SHARE_VIEW(16),
    /**
     * <code>DRAW = 17;</code>
     */
    DRAW(17),
    /**
     * <code>ADD_TAG = 18;</code>
     */
    ADD_TAG(18),
    /**
     * <code>ADD_FAVORITE = 19;</code>
     */
    ADD_FAVORITE(19),
    /**
     * <code>SELECT = 20;</code>
     */
    SELECT(20),
    /**
     * <code>TOOLTIP = 21;</code>
     */
    TOOLTIP(21),
    /**
     * <code>HIGHLIGHT = 22;</code>
     */
    HIGHLIGHT(22),
    /**
     * <code>URL_LINK = 23;</code>
     */
    URL_LINK(23),
    /**
     * <code>CONTENT_ADMIN = 24;</code>
     */
    CONTENT_ADMIN(24),
    /**
     * <code>STATEFUL_URL = 25;</code>
     */
    STATEFUL_URL(25),
    /**
     * <code>CONNECT = 26;</code>
     */
    CONNECT(26),
    /**
     * <code>EXPORT_DATA = 27;</code>
     */
    EXPORT_DATA(27),
    /**
     * <code>EXPORT_IMAGE = 28;</code>
     */
    EXPORT_IMAGE(28),
    /**
     * <code>EXPORT_XML = 29;</code>
     */
    EXPORT_XML(29),
    /**
     * <code>VUD = 30;</code>
     */
    VUD(30),
    /**
     * <code>WEB_AUTHORING = 31;</code>
     */
    WEB_AUTHORING(31),
    /**
     * <code>INHERITED_PROJECT_LEADER = 32;</code>
     */
    INHERITED_PROJECT_LEADER(32),
    /**
     * <code>ADD_NEW_DATASOURCE = 33;</code>
     */
    ADD_NEW_DATASOURCE(33),
    /**
     * <code>CREATE_DATA_ALERT = 34;</code>
     */
    CREATE_DATA_ALERT(34),
    /**
     * <code>EXECUTE = 35;</code>
     */
    EXECUTE(35),
    /**
     * <code>WEB_AUTHORING_FOR_FLOWS = 36;</code>
     */
    WEB_AUTHORING_FOR_FLOWS(36),
    /**
     * <code>ASK_DATA = 37;</code>
     */
    ASK_DATA(37),
    /**
     * <code>CREATE = 38;</code>
     */
    CREATE(38),
    /**
     * <code>EDIT_PUBLISHED_CONNECTION = 39;</code>
     */
    EDIT_PUBLISHED_CONNECTION(39),
    /**
     * <code>PERSONAL_SPACE = 40;</code>
     */
    PERSONAL_SPACE(40),
    /**
     * <code>WRITE_PERSONAL_SPACE = 41;</code>
     */
    WRITE_PERSONAL_SPACE(41),
    /**
     * <code>XML_SAVE_AS = 42;</code>
     */
    XML_SAVE_AS(42),
    /**
     * <code>CREATE_REFRESH_METRICS = 43;</code>
     */
    CREATE_REFRESH_METRICS(43),
    /**
     * <code>EXPLAIN_DATA = 44;</code>
     */
    EXPLAIN_DATA(44),
    /**
     * <code>OPERATE_EDGE_POOL = 45;</code>
     */
    OPERATE_EDGE_POOL(45),
    /**
     * <code>CAN_VIEW_ALL_CONTENT = 46;</code>
     */
    CAN_VIEW_ALL_CONTENT(46),
    /**
     * <code>CAN_QUERY_OTHER_USERS = 47;</code>
     */
    CAN_QUERY_OTHER_USERS(47),
    /**
     * Sentinel for wire numbers that none of the listed constants carries; it has no matching
     * _VALUE constant and no case in forNumber, so forNumber never returns it.
     */
    UNRECOGNIZED(-1),
    /**
     * The lone semicolon ends the constant list so the enum can declare fields and methods after
     * it.
     */
    ;

    /**
     * <code>READ = 0;</code>
     */
    public static final int READ_VALUE = 0;
    /**
     * <code>WRITE = 1;</code>
     */
    public static final int WRITE_VALUE = 1;
    /**
     * <code>FILTER = 2;</code>
     */
    public static final int FILTER_VALUE = 2;
    /**
     * <code>EXCLUDE = 3;</code>
     */
    public static final int EXCLUDE_VALUE = 3;
    /**
     * <code>KEEP_ONLY = 4;</code>
     */
    public static final int KEEP_ONLY_VALUE = 4;
    /**
     * <code>ADD_COMMENT = 5;</code>
     */
    public static final int ADD_COMMENT_VALUE = 5;
    /**
     * <code>VIEW_COMMENTS = 6;</code>
     */
    public static final int VIEW_COMMENTS_VALUE = 6;
    /**
     * <code>ADMINISTRATOR = 7;</code>
     */
    public static final int ADMINISTRATOR_VALUE = 7;
    /**
     * <code>CREATE_GROUPS = 8;</code>
     */
    public static final int CREATE_GROUPS_VALUE = 8;
    /**
     * <code>DELETE = 9;</code>
     */
    public static final int DELETE_VALUE = 9;
    /**
     * <code>CHANGE_PERMISSIONS = 10;</code>
     */
    public static final int CHANGE_PERMISSIONS_VALUE = 10;
    /**
     * <code>RENAME = 11;</code>
     */
    public static final int RENAME_VALUE = 11;
    /**
     * <code>TRANSFER_OWNERSHIP = 12;</code>
     */
    public static final int TRANSFER_OWNERSHIP_VALUE = 12;
    /**
     * <code>CHANGE_HIERARCHY = 13;</code>
     */
    public static final int CHANGE_HIERARCHY_VALUE = 13;
    /**
     * <code>PROJECT_LEADER = 14;</code>
     */
    public static final int PROJECT_LEADER_VALUE = 14;
    /**
     * <code>PUBLISH = 15;</code>
     */
    public static final int PUBLISH_VALUE = 15;
    /**
     * <code>SHARE_VIEW = 16;</code>
     */
    public static final int SHARE_VIEW_VALUE = 16;
    /**
     * <code>DRAW = 17;</code>
     */
    public static final int DRAW_VALUE = 17;
    /**
     * <code>ADD_TAG = 18;</code>
     */
    public static final int ADD_TAG_VALUE = 18;
    /**
     * <code>ADD_FAVORITE = 19;</code>
     */
    public static final int ADD_FAVORITE_VALUE = 19;
    /**
     * <code>SELECT = 20;</code>
     */
    public static final int SELECT_VALUE = 20;
    /**
     * <code>TOOLTIP = 21;</code>
     */
    public static final int TOOLTIP_VALUE = 21;
    /**
     * <code>HIGHLIGHT = 22;</code>
     */
    public static final int HIGHLIGHT_VALUE = 22;
    /**
     * <code>URL_LINK = 23;</code>
     */
    public static final int URL_LINK_VALUE = 23;
    /**
     * <code>CONTENT_ADMIN = 24;</code>
     */
    public static final int CONTENT_ADMIN_VALUE = 24;
    /**
     * <code>STATEFUL_URL = 25;</code>
     */
    public static final int STATEFUL_URL_VALUE = 25;
    /**
     * <code>CONNECT = 26;</code>
     */
    public static final int CONNECT_VALUE = 26;
    /**
     * <code>EXPORT_DATA = 27;</code>
     */
    public static final int EXPORT_DATA_VALUE = 27;
    /**
     * <code>EXPORT_IMAGE = 28;</code>
     */
    public static final int EXPORT_IMAGE_VALUE = 28;
    /**
     * <code>EXPORT_XML = 29;</code>
     */
    public static final int EXPORT_XML_VALUE = 29;
    /**
     * <code>VUD = 30;</code>
     */
    public static final int VUD_VALUE = 30;
    /**
     * <code>WEB_AUTHORING = 31;</code>
     */
    public static final int WEB_AUTHORING_VALUE = 31;
    /**
     * <code>INHERITED_PROJECT_LEADER = 32;</code>
     */
    public static final int INHERITED_PROJECT_LEADER_VALUE = 32;
    /**
     * <code>ADD_NEW_DATASOURCE = 33;</code>
     */
    public static final int ADD_NEW_DATASOURCE_VALUE = 33;
    /**
     * <code>CREATE_DATA_ALERT = 34;</code>
     */
    public static final int CREATE_DATA_ALERT_VALUE = 34;
    /**
     * <code>EXECUTE = 35;</code>
     */
    public static final int EXECUTE_VALUE = 35;
    /**
     * <code>WEB_AUTHORING_FOR_FLOWS = 36;</code>
     */
    public static final int WEB_AUTHORING_FOR_FLOWS_VALUE = 36;
    /**
     * <code>ASK_DATA = 37;</code>
     */
    public static final int ASK_DATA_VALUE = 37;
    /**
     * <code>CREATE = 38;</code>
     */
    public static final int CREATE_VALUE = 38;
    /**
     * <code>EDIT_PUBLISHED_CONNECTION = 39;</code>
     */
    public static final int EDIT_PUBLISHED_CONNECTION_VALUE = 39;
    /**
     * <code>PERSONAL_SPACE = 40;</code>
     */
    public static final int PERSONAL_SPACE_VALUE = 40;
    /**
     * <code>WRITE_PERSONAL_SPACE = 41;</code>
     */
    public static final int WRITE_PERSONAL_SPACE_VALUE = 41;
    /**
     * <code>XML_SAVE_AS = 42;</code>
     */
    public static final int XML_SAVE_AS_VALUE = 42;
    /**
     * <code>CREATE_REFRESH_METRICS = 43;</code>
     */
    public static final int CREATE_REFRESH_METRICS_VALUE = 43;
    /**
     * <code>EXPLAIN_DATA = 44;</code>
     */
    public static final int EXPLAIN_DATA_VALUE = 44;
    /**
     * <code>OPERATE_EDGE_POOL = 45;</code>
     */
    public static final int OPERATE_EDGE_POOL_VALUE = 45;
    /**
     * <code>CAN_VIEW_ALL_CONTENT = 46;</code>
     */
    public static final int CAN_VIEW_ALL_CONTENT_VALUE = 46;
    /**
     * <code>CAN_QUERY_OTHER_USERS = 47;</code>
     */
    public static final int CAN_QUERY_OTHER_USERS_VALUE = 47;


    /**
     * Returns the wire number stored by the constructor, for example 9 for DELETE.
     */
    public final int getNumber() {
      // UNRECOGNIZED holds -1, which is not a real wire number, so asking for its number throws
      // instead of leaking -1.
      if (this == UNRECOGNIZED) {
        throw new IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static Cap valueOf(int value) {
      // Same result as forNumber for every input, including null for numbers outside 0 to 47.
      return forNumber(value);
    }

    /**
     * Maps a wire number to its constant through an explicit switch rather than ordinal or array
     * indexing, so gaps or reordering in the constant list would not shift results. For example,
     * 12 yields TRANSFER_OWNERSHIP.
     */
    public static Cap forNumber(int value) {
      switch (value) {
        case 0: return READ;
        case 1: return WRITE;
        case 2: return FILTER;
        case 3: return EXCLUDE;
        case 4: return KEEP_ONLY;
        case 5: return ADD_COMMENT;
        case 6: return VIEW_COMMENTS;
        case 7: return ADMINISTRATOR;
        case 8: return CREATE_GROUPS;
        case 9: return DELETE;
        case 10: return CHANGE_PERMISSIONS;
        case 11: return RENAME;
        case 12: return TRANSFER_OWNERSHIP;
        case 13: return CHANGE_HIERARCHY;
        case 14: return PROJECT_LEADER;
        case 15: return PUBLISH;
        case 16: return SHARE_VIEW;
        case 17: return DRAW;
        case 18: return ADD_TAG;
        case 19: return ADD_FAVORITE;
        case 20: return SELECT;
        case 21: return TOOLTIP;
        case 22: return HIGHLIGHT;
        case 23: return URL_LINK;
        case 24: return CONTENT_ADMIN;
        case 25: return STATEFUL_URL;
        case 26: return CONNECT;
        case 27: return EXPORT_DATA;
        case 28: return EXPORT_IMAGE;
        case 29: return EXPORT_XML;
        case 30: return VUD;
        case 31: return WEB_AUTHORING;
        case 32: return INHERITED_PROJECT_LEADER;
        case 33: return ADD_NEW_DATASOURCE;
        case 34: return CREATE_DATA_ALERT;
        case 35: return EXECUTE;
        case 36: return WEB_AUTHORING_FOR_FLOWS;
        case 37: return ASK_DATA;
        case 38: return CREATE;
        case 39: return EDIT_PUBLISHED_CONNECTION;
        case 40: return PERSONAL_SPACE;
        case 41: return WRITE_PERSONAL_SPACE;
        case 42: return XML_SAVE_AS;
        case 43: return CREATE_REFRESH_METRICS;
        case 44: return EXPLAIN_DATA;
        case 45: return OPERATE_EDGE_POOL;
        case 46: return CAN_VIEW_ALL_CONTENT;
        case 47: return CAN_QUERY_OTHER_USERS;
        // Any number outside 0 to 47, including -1 and negative values, yields null rather than
        // UNRECOGNIZED, so callers must check for null before using the result.
        default: return null;
      }
    }

    /**
     * Hands out the single shared lookup object that the protobuf runtime uses to resolve numbers
     * to constants when it works with Internal.EnumLiteMap.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<Cap>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Created once per class load; delegating to forNumber keeps runtime lookups and direct caller
     * lookups in exact agreement, including returning null for unknown numbers.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        Cap> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Cap>() {
            public Cap findValueByNumber(int number) {
              return Cap.forNumber(number);
            }
          };

    /**
     * Indexes the descriptor's value list by ordinal, which only works because constants are
     * declared in the same order as the descriptor values. For each constant other than
     * UNRECOGNIZED, ordinal and number coincide here, for example ordinal 5 is ADD_COMMENT with
     * number 5.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(ordinal());
    }
    /**
     * Instance form of getDescriptor, required by ProtocolMessageEnum; every constant returns the
     * same enum descriptor.
     */
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Takes entry 0 of the file descriptor's enum types. Calling the outer class's static
     * getDescriptor triggers that class's initialization, so the static block has already assigned
     * the descriptor by the time this returns.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return com.elverel.domain.authorization.protobuf.CapOuterClass.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Caches values() once, since each call to values() returns a fresh array.
     * valueOf(EnumValueDescriptor) indexes into this cache.
     */
    private static final Cap[] VALUES = values();

    /**
     * Converts a descriptor value back to a constant by its index. For example, a value descriptor
     * of this type with index 3 yields EXCLUDE.
     */
    public static Cap valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Reference comparison against this enum's own descriptor, so a value descriptor belonging
      // to any other enum type is rejected even if its index would fit.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // An index of -1 marks a value the descriptor does not list, which maps to the sentinel
      // instead of causing an out-of-range array access.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number for each constant: 0 to 47 for listed values and -1 for UNRECOGNIZED.
     */
    private final int value;

    /**
     * Enum constructors are implicitly private; each constant passes its number here once, at enum
     * initialization.
     */
    private Cap(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:com.elverel.domain.authorization.protobuf.Cap)
  }


  /**
   * Returns the file-level descriptor assigned during static initialization; the enum's descriptor
   * methods depend on it.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned inside the assigner callback rather than directly in the
   * static block.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of the proto file, split across concatenated literals; the protobuf
    // library parses it, and its value order must stay in step with the enum constant order above.
    String[] descriptorData = {
      "\n\tCap.proto\0221com.tableausoftw" +
      "are.domain.authorization.protobuf*\344\006\n\003Ca" +
      "p\022\010\n\004READ\020\000\022\t\n\005WRITE\020\001\022\n\n\006FILTER\020\002\022\013\n\007E" +
      "XCLUDE\020\003\022\r\n\tKEEP_ONLY\020\004\022\017\n\013ADD_COMMENT" +
      "\020\005\022\021\n\rVIEW_COMMENTS\020\006\022\021\n\rADMINISTRATOR\020" +
      "\007\022\021\n\rCREATE_GROUPS\020\010\022\n\n\006DELETE\020\t\022\026\n\022CHAN" +
      "GE_PERMISSIONS\020\n\022\n\n\006RENAME\020\013\022\026\n\022TRANSFE" +
      "R_OWNERSHIP\020\014\022\024\n\020CHANGE_HIERARCHY\020\r\022\022\n\016P" +
      "ROJECT_LEADER\020\016\022\013\n\007PUBLISH\020\017\022\016\n\nSHARE_VI" +
      "EW\020\020\022\010\n\004DRAW\020\021\022\013\n\007ADD_TAG\020\022\022\020\n\014ADD_FAV" +
      "ORITE\020\023\022\n\n\006SELECT\020\024\022\013\n\007TOOLTIP\020\025\022\r\n\tHIG" +
      "HLIGHT\020\026\022\014\n\010URL_LINK\020\027\022\021\n\rCONTENT_ADMIN" +
      "\020\030\022\020\n\014STATEFUL_URL\020\031\022\013\n\007CONNECT\020\032\022\017\n\013EXP" +
      "ORT_DATA\020\033\022\020\n\014EXPORT_IMAGE\020\034\022\016\n\nEXPORT_X" +
      "ML\020\035\022\007\n\003VUD\020\036\022\021\n\rWEB_AUTHORING\020\037\022\034\n\030INH" +
      "ERITED_PROJECT_LEADER\020 \022\026\n\022ADD_NEW_DATAS" +
      "OURCE\020!\022\025\n\021CREATE_DATA_ALERT\020\"\022\013\n\007EXECUT" +
      "E\020#\022\033\n\027WEB_AUTHORING_FOR_FLOWS\020$\022\014\n\010ASK_" +
      "DATA\020%\022\n\n\006CREATE\020&\022\035\n\031EDIT_PUBLISHED_CONN" +
      "ECTION\020\'\022\022\n\016PERSONAL_SPACE\020(\022\030\n\024WRITE_PER" +
      "SONAL_SPACE\020)\022\017\n\013XML_SAVE_AS\020*\022\032\n\026CREATE_" +
      "REFRESH_METRICS\020+\022\020\n\014EXPLAIN_DATA\020,\022\025\n\021OP" +
      "ERATE_EDGE_POOL\020-\022\030\n\024CAN_VIEW_ALL_CONTEN" +
      "T\020.\022\031\n\025CAN_QUERY_OTHER_USERS\020/b\006proto3"
    };
    // Callback the library invokes with the built root descriptor; storing it here is what makes
    // getDescriptor return non-null.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            descriptor = root;
            // Returning null tells the library that no extension registry is needed for this file.
            return null;
          }
        };
    // Builds the FileDescriptor from the serialized data with an empty dependency array, since
    // this file imports nothing, and then calls the assigner. The descriptor field is therefore
    // set before the static block finishes and before any caller can use getDescriptor.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
  }

  // @@protoc_insertion_point(outer_class_scope)
}
