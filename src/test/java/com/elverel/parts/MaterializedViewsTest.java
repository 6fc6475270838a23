/*
 * Tests the materialized-views value types. The configuration builder picks an AWS account from
 * the pod universe and fills in numeric defaults. The job arguments are a view over a positional
 * list, and the view and acceleration-status values report their state. Site mode lookups and the
 * uniqueness of error codes are also checked.
 */
package com.elverel.parts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.materializedviews.MaterializedView;
import com.elverel.domain.materializedviews.MaterializedViewJobArguments;
import com.elverel.domain.materializedviews.MaterializedViewsConfigurations;
import com.elverel.domain.materializedviews.SiteMaterializedViewsMode;
import com.elverel.domain.materializedviews.ViewAccelerationStatus;
import com.elverel.domain.materializedviews.exceptions.MaterializedViewErrorCode;
import com.elverel.domain.materializedviews.service.IMaterializedViewService;

/** P06: materialized-view settings, job arguments and view values. */
class MaterializedViewsTest
{
    @Test
    void configurationsPickTheAccountOfThePodUniverse()
    {
        // The pod universe "prod" selects the prod account id, "prod".
        MaterializedViewsConfigurations c = MaterializedViewsConfigurations.builder()
            .withDevAWSAccountID("dev").withProdAWSAccountID("prod").withPodUniverse("prod").build();
        assertEquals("prod", c.getAWSAccountID());

        // With no pod universe set, no account is chosen, even though a dev account id is present.
        MaterializedViewsConfigurations defaults = MaterializedViewsConfigurations.builder().withDevAWSAccountID("dev").build();
        assertNull(defaults.getAWSAccountID());
        // In order: max batch submissions 200, web-authoring hold 10 minutes, bloom filter period
        // 10, 50 percent of Hyper memory, 60-minute minimum job interval, and 0 days before
        // inactive views are disabled.
        assertEquals(Arrays.asList(200, 10, 10, 50, 60, 0), Arrays.asList(defaults.getMaxBatchSubmissionCount(),
            defaults.getWebAuthoringBatchHoldMinutes(), defaults.getBloomFilterBuildPeriod(),
            defaults.getAllowedPercentageOfHyperMemory(), defaults.getMinScheduledJobsIntervalInMinutes(), defaults.getDisableInactiveAfterDays()));
        // The universe "DEV" does not select the dev account either.
        assertNull(MaterializedViewsConfigurations.builder().withDevAWSAccountID("dev").withPodUniverse("DEV").build().getAWSAccountID());
    }

    @Test
    void jobArgumentsReadByPosition()
    {
        Date when = new Date(0);
        // Positions: 0 type name, 1 object id, 2 user id, 3 change time, 4 trigger event name, 5
        // site id, 6 view ids. The list is mutable because the test later writes into it.
        List<Object> args = new ArrayList<>(Arrays.asList("Workbook", 7, 3, when, "RunNow", 1, new HashSet<>(Set.of(9))));
        MaterializedViewJobArguments a = new MaterializedViewJobArguments(args);
        assertEquals(ITask.TargetType.Workbook, a.getObjectType());
        assertEquals(7, a.getObjectId());
        assertEquals(3, a.getUserId());
        // assertSame shows that the Date is handed back as the same object.
        assertSame(when, a.getObjectChangeTimestamp());
        assertEquals(IMaterializedViewService.MaterializedViewTriggerEvent.RunNow, a.getTriggerEvent());
        assertEquals(1, a.getSiteId());
        a.setViewIds(Set.of(4, 5));
        // setViewIds writes into index 6 of the list that was passed in.
        assertEquals(Set.of(4, 5), args.get(6));

        // The getters read the list at call time, so the lowercase "runnow" now stored at index 4
        // makes getTriggerEvent throw.
        args.set(4, "runnow");
        assertThrows(IllegalArgumentException.class, a::getTriggerEvent);
    }

    @Test
    void viewValuesModesAndErrorCodes()
    {
        // With the first three values set the view counts as materialized; with them null it does
        // not.
        MaterializedView view = new MaterializedView("<x/>", "t1", "sos", 1, "r", null, null, Map.of(), Map.of());
        assertTrue(view.isMaterialized());
        assertFalse(new MaterializedView(null, null, null, 1, "r", null, null, Map.of(), Map.of()).isMaterialized());

        ViewAccelerationStatus status = new ViewAccelerationStatus("v");
        assertFalse(status.isAccelerated());
        // A count of 2 views materialized to EQC is enough to turn isAccelerated from false to
        // true.
        status.setMaterializedToEqcCount(2);
        status.addSkipReasonCount("small", 1);
        status.addSkipReasonCount("live", 4);
        assertTrue(status.isAccelerated());
        // Skip reasons rank by count, so "live" with 4 comes before "small" with 1, and a limit of
        // 1 keeps only "live".
        assertEquals(List.of("live"), status.getTopSkipReasons(1));

        // fromName accepts the uppercase form of a lowercase constant name, but "enabled" is not a
        // mode.
        assertEquals(SiteMaterializedViewsMode.adaptive_data_acceleration_default, SiteMaterializedViewsMode.fromName("ADAPTIVE_DATA_ACCELERATION_DEFAULT"));
        assertThrows(IllegalArgumentException.class, () -> SiteMaterializedViewsMode.fromName("enabled"));
        assertThrows(IllegalArgumentException.class, () -> SiteMaterializedViewsMode.fromValue(9));
        // 9 is not a mode value, and a null Short falls back to the adaptive default.
        assertEquals(SiteMaterializedViewsMode.adaptive_data_acceleration_default, SiteMaterializedViewsMode.fromValue((Short) null));
        // Mode value 5 lets non-admins accelerate views; value 2 does not.
        assertTrue(SiteMaterializedViewsMode.canNonAdminsAccelerate((short) 5));
        assertFalse(SiteMaterializedViewsMode.canNonAdminsAccelerate((short) 2));

        Set<Integer> codes = Arrays.stream(MaterializedViewErrorCode.values()).map(MaterializedViewErrorCode::getErrorCode).collect(Collectors.toSet());
        // The set is as large as the enum only if no two constants share an error code.
        assertEquals(MaterializedViewErrorCode.values().length, codes.size());
    }
}
