package com.elverel.domain.user.service.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.elverel.domain.licensing.LicensingRoleType;
import com.elverel.domain.user.SiteRole;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ResultMapUtils {

  /**
   * Builds a map over the given keys, filling any key missing from the map with the default value.
   */
  public static <K,V> Map<K,V> fillMissingKeys(Map<K,V> map, Set<K> keys, V defaultValue) {
    // ImmutableMap rejects nulls, so a null default or a null value stored under a key throws.
    // Entries follow the iteration order of keys.
    ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
    for(K key: keys) {
      builder.put(key, map.containsKey(key) ? map.get(key) : defaultValue);
    }
    return builder.build();
  }

  public static Map<LicensingRoleType, Long> toMapOfLicensingRoleToLong(List<Object[]> resultList) {
    // Column 0 must be an Integer role id and column 1 any Number. Two rows mapping to the same
    // role throw IllegalStateException.
    return resultList.stream().collect(Collectors.toMap(
      row -> LicensingRoleType.fromRoleId((Integer)row[0]),
      row -> ((Number)row[1]).longValue()
    ));
  }

  /**
   * Converts two-column result rows into a map.
   */
  public static Map<SiteRole, Integer> toMapOfSiteRoleToInt(List<Object[]> resultList) {
    // Column 0 must already be a SiteRole. Duplicate roles throw IllegalStateException.
    return resultList.stream()
      .collect(Collectors.toMap(
        row -> (SiteRole) row[0],
        row -> ((Number) row[1]).intValue()
      ));
  }

  /**
   * Builds a map pairing each key with the value at the same index.
   */
  public static <K,V> ImmutableMap<K,V> toMap(List<K> keys, V[] values) {
    // A length mismatch throws IllegalStateException. Duplicate keys make build() throw
    // IllegalArgumentException.
    Preconditions.checkState(keys.size() == values.length, "keys and values length must be equal");
    ImmutableMap.Builder<K,V> builder = ImmutableMap.builder();
    for(int i = 0; i < values.length; i ++) {
      builder.put(keys.get(i), values[i]);
    }
    return builder.build();
  }

  /**
   * Static helpers only, so no instances.
   */
  private ResultMapUtils() {}
}
