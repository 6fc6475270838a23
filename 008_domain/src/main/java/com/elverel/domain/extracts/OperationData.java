/*
 * Holds the settings that extract operations carry: the data source name and XML, an encryption
 * flag, save options, an extract name map, a per-extract storage flag, and nested settings for
 * aggregation, incremental refresh, filtering and sampling. Callers build it with chained setters.
 * Equality and hashing on the outer class and on SaveOptions use all of their fields. clone gives
 * a shallow copy that shares the nested objects and the map with its source.
 */
package com.elverel.domain.extracts;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Contains the generic params used by the extract operations.
 */
public class OperationData implements Cloneable {

   /**
    * isSaveAs treats any non-null workbook name as a save-as request, so setting or clearing the
    * name is what turns save-as on or off.
    */
   public static class SaveOptions {
      private String m_workbookName;
      /**
       * Boxed, so it stays null until set, and EqualsBuilder counts two nulls as equal.
       */
      private Integer m_projectId;
      private boolean m_saveCredentials;
      private String m_workbookRevision;

      @Override
      public boolean equals(Object obj) {
         if (obj == null) {
            return false;
         }
         // The exact-class test means an instance of a subclass never equals a plain SaveOptions,
         // which keeps equals symmetric.
         if (obj.getClass() != getClass()) {
            return false;
         }
         SaveOptions rhs = (SaveOptions) obj;
         // Compares fields with null-aware equality: two options with the same name, a null
         // project, false credentials and the same revision are equal.
         return new EqualsBuilder()
            .append(m_workbookName, rhs.m_workbookName)
            .append(m_projectId, rhs.m_projectId)
            .append(m_saveCredentials, rhs.m_saveCredentials)
            .append(m_workbookRevision, rhs.m_workbookRevision)
            .isEquals();
      }

      @Override
      public int hashCode() {
         // Hashes the same four fields that equals compares, so equal options hash alike;
         // HashCodeBuilder needs both seeds to be odd, which 17 and 37 are.
         return new HashCodeBuilder(17, 37)
            .append(m_workbookName)
            .append(m_projectId)
            .append(m_saveCredentials)
            .append(m_workbookRevision)
            .toHashCode();
      }

      /**
       * Jackson skips this derived property because it has no field of its own; a name of "Q3"
       * gives true and a null name gives false.
       */
      @JsonIgnore
      public boolean isSaveAs() {
         return (m_workbookName != null);
      }

      public String getWorkbookName() {
         return m_workbookName;
      }

      /**
       * Like every setter in this file, this assigns one field and returns this, so calls can be
       * chained.
       */
      public SaveOptions setWorkbookName(String workbookName) {
         m_workbookName = workbookName;
         return this;
      }

      public Integer getProjectId() {
         return m_projectId;
      }

      public SaveOptions setProjectId(Integer projectId) {
         m_projectId = projectId;
         return this;
      }

      public boolean getSaveCredentials() {
         return m_saveCredentials;
      }

      public SaveOptions setSaveCredentials(boolean saveCredentials) {
         m_saveCredentials = saveCredentials;
         return this;
      }

      public String getWorkbookRevision() {
         return m_workbookRevision;
      }

      public SaveOptions setWorkbookRevision(String revision) {
         m_workbookRevision = revision;
         return this;
      }
   }

   // Sampling
   public enum NumberOfRowsType {
      ALL_ROWS,
      TOP_SAMPLING,
      SAMPLE_SAMPLING
   }

   /**
    * No setter here checks its value against the others, so choosing TOP_SAMPLING, for example,
    * does not force a sampling amount or a dropdown selection to be set.
    */
   public static class ExtractSettings {
      private boolean m_hasCustomExtractOptions; // Whether or not there are custom options for the extract
      private boolean m_useSingleTable; // Whether or not the extract uses a single table
      private String m_filtersXml; // Filters to apply to the extract

      // Aggregation
      private boolean m_shouldAggregate;
      private String m_aggRollUpDatesTo;

      // Incremental updates config
      private boolean m_shouldIncrementalRefresh;
      /**
       * This flag is separate from m_shouldIncrementalRefresh: each has its own setter, neither is
       * derived from the other, and callers must set each one they need.
       */
      private boolean m_incrementalRefreshEnabled;
      private String m_currentIncrementalRefreshColumn;
      private String m_currentSelectedTable;

      // Sampling
      private NumberOfRowsType m_numberOfRowsType;
      // The dropdown selection for if we are going to sample the top rows of the data
      // or a percentage sample (random sample set) of the data
      private String m_samplingDropdownSelection;
      /** The percentage sampling amount */
      private float m_sampleSampling;

      public ExtractSettings setHasCustomExtractOptions(boolean hasCustomExtractOptions) {
         m_hasCustomExtractOptions = hasCustomExtractOptions;
         return this;
      }

      public boolean isHasCustomExtractOptions() {
         return m_hasCustomExtractOptions;
      }

      public ExtractSettings setUseSingleTable(boolean useSingleTable) {
         m_useSingleTable = useSingleTable;
         return this;
      }

      public boolean isUseSingleTable() {
         return m_useSingleTable;
      }

      /**
       * Stores the filter XML as given, without parsing or checking it; it stays null until set.
       */
      public ExtractSettings setFiltersXML(String filtersXML) {
         m_filtersXml = filtersXML;
         return this;
      }

      public String getFiltersXML() {
         return m_filtersXml;
      }

      public boolean isShouldAggregate() {
         return m_shouldAggregate;
      }

      public ExtractSettings setShouldAggregate(boolean shouldAggregate) {
         m_shouldAggregate = shouldAggregate;
         return this;
      }

      public String getAggRollUpDatesTo() {
         return m_aggRollUpDatesTo;
      }

      public ExtractSettings setAggRollUpDatesTo(String aggRollUpDatesTo) {
         m_aggRollUpDatesTo = aggRollUpDatesTo;
         return this;
      }

      public boolean isShouldIncrementalRefresh() {
         return m_shouldIncrementalRefresh;
      }

      public ExtractSettings setShouldIncrementalRefresh(boolean shouldIncrementalRefresh) {
         m_shouldIncrementalRefresh = shouldIncrementalRefresh;
         return this;
      }

      public String getCurrentIncrementalRefreshColumn() {
         return m_currentIncrementalRefreshColumn;
      }

      public ExtractSettings setCurrentIncrementalRefreshColumn(String currentIncrementalRefreshColumn) {
         m_currentIncrementalRefreshColumn = currentIncrementalRefreshColumn;
         return this;
      }

      public String getCurrentSelectedTable() {
         return m_currentSelectedTable;
      }

      public ExtractSettings setCurrentSelectedTable(String currentSelectedTable) {
         m_currentSelectedTable = currentSelectedTable;
         return this;
      }

      /**
       * Stays null until set, so readers must handle a missing sampling mode.
       */
      public NumberOfRowsType getNumberOfRowsType() {
         return m_numberOfRowsType;
      }

      public ExtractSettings setNumberOfRowsType(NumberOfRowsType numberOfRowsType) {
         m_numberOfRowsType = numberOfRowsType;
         return this;
      }

      public String getSamplingDropdownSelection() {
         return m_samplingDropdownSelection;
      }

      public ExtractSettings setSamplingDropdownSelection(String samplingDropdownSelection) {
         m_samplingDropdownSelection = samplingDropdownSelection;
         return this;
      }

      /**
       * Returns the percentage held in m_sampleSampling, which is 0.0 until setSampling runs; no
       * range is enforced.
       */
      public float getSampling() {
         return m_sampleSampling;
      }

      public ExtractSettings setSampling(float sampleSampling) {
         m_sampleSampling = sampleSampling;
         return this;
      }

      public boolean isIncrementalRefreshEnabled() {
         return m_incrementalRefreshEnabled;
      }

      public ExtractSettings setIncrementalRefreshEnabled(boolean incrementalRefreshEnabled) {
         m_incrementalRefreshEnabled = incrementalRefreshEnabled;
         return this;
      }
   }

   // Save
   private String m_datasourceName;
   private String m_datasourceXml;
   /**
    * A boxed Boolean, so it has three states: null when never set, true or false.
    */
   private Boolean m_encryptExtracts;
   private SaveOptions m_saveOptions;
   /**
    * The setter keeps the caller's map itself and the getter hands back that same map, so changes
    * made through any of these references show in this object and in its clones.
    */
   private Map<String, String> m_extractNameMap;
   // Whether each extract is stored individually, or not.
   private boolean m_individualExtractStorage;
   // Options that are related to the different extract functions - like refreshing, aggregating, filtering, etc.
   private ExtractSettings m_extractSettings;

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      if (obj.getClass() != getClass()) {
         return false;
      }
      OperationData rhs = (OperationData) obj;
      // Compares all seven fields. SaveOptions goes through its own equals, so two OperationData
      // that hold separate but matching SaveOptions are equal.
      return new EqualsBuilder()
         .append(m_datasourceName, rhs.m_datasourceName)
         .append(m_datasourceXml, rhs.m_datasourceXml)
         .append(m_encryptExtracts, rhs.m_encryptExtracts)
         .append(m_saveOptions, rhs.m_saveOptions)
         .append(m_extractNameMap, rhs.m_extractNameMap)
         .append(m_individualExtractStorage, rhs.m_individualExtractStorage)
         .append(m_extractSettings, rhs.m_extractSettings)
         .isEquals();
   }

   @Override
   public int hashCode() {
      // Hashes the same fields that equals compares, so equal objects share a hash code.
      return new HashCodeBuilder(17, 37)
         .append(m_datasourceName)
         .append(m_datasourceXml)
         .append(m_encryptExtracts)
         .append(m_saveOptions)
         .append(m_extractNameMap)
         .append(m_individualExtractStorage)
         .append(m_extractSettings)
         .toHashCode();
   }

   @Override
   public OperationData clone() {
      try {
         // Object.clone copies each field as it is, so the copy shares SaveOptions,
         // ExtractSettings and the name map with this object; changing one of those through the
         // copy also changes the original.
         return (OperationData) super.clone();
      }
      catch (CloneNotSupportedException ex) {
         // This class implements Cloneable, so Object.clone does not throw here; rethrowing the
         // checked exception as an unchecked one lets clone declare no throws clause.
         throw new TableauRuntimeException(
            new ServerStatusInfo(new TableauErrorCode(-247889231), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), ex);
      }
   }

   public OperationData setEncryptExtracts(Boolean encryptExtracts) {
      m_encryptExtracts = encryptExtracts;
      return this;
   }

   public Boolean getEncryptExtracts() {
      return m_encryptExtracts;
   }

   public OperationData setSaveOptions(SaveOptions saveOptions) {
      m_saveOptions = saveOptions;
      return this;
   }

   public SaveOptions getSaveOptions() {
      return m_saveOptions;
   }

   public OperationData setDatasourceName(String datasourceName) {
      m_datasourceName = datasourceName;
      return this;
   }

   public String getDatasourceName() {
      return m_datasourceName;
   }

   public OperationData setDatasourceXml(String datasourceXml) {
      m_datasourceXml = datasourceXml;
      return this;
   }

   public String getDatasourceXml() {
      return m_datasourceXml;
   }

   public OperationData setExtractNameMap(Map<String, String> extractNameMap) {
      m_extractNameMap = extractNameMap;
      return this;
   }

   public Map<String, String> getExtractNameMap() {
      return m_extractNameMap;
   }

   public OperationData setIndividualExtractStorage(boolean individualExtractStorage) {
      m_individualExtractStorage = individualExtractStorage;
      return this;
   }

   public boolean getIndividualExtractStorage() {
      return m_individualExtractStorage;
   }

   public OperationData setExtractSettings(ExtractSettings extractSettings) {
      m_extractSettings = extractSettings;
      return this;
   }

   public ExtractSettings getExtractSettings() {
      return m_extractSettings;
   }
}
