/*
 * Checks saving the likelihood and impact standard lists through their edit bills, as well as the
 * level criteria and a risk level. Each list test runs for both standard entities. The edit bill's
 * rows name existing records by e_id, with 0 for a new one, and saving replaces the stored list
 * with the rows given.
 */
package kd.data.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.OperationRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Saving the likelihood and impact lists, the level criteria and a risk level.
 */
class StandardTest extends OperationTestBase {

    private static DynamicObject standard(String entity, int from, int to) {
        // Stored standards are numbered S plus their lower bound, and are audited and enabled.
        return stored(entity, "number", "S" + from, "scorefrom", from, "scoreto", to, "status", "C", "enable", "1");
    }

    /** A list editor bill of the standard entity; each range is {e_id, from, to}. */
    private static DynamicObject list(String entity, long[]... ranges) {
        DynamicObject list = record(entity + "edit");
        for (long[] range : ranges) {
            // Row numbers are N plus the lower bound.
            row(list, "entryentity", "e_id", range[0], "e_number", "N" + range[1], "e_scorefrom", (int) range[1], "e_scoreto", (int) range[2]);
        }
        return list;
    }

    private static String ranges(String entity) {
        // Renders every stored record as number:from-to, sorted, so the comparison doesn't depend
        // on load order.
        return BusinessDataServiceHelper.loadFromCache(entity, "", null).values().stream()
                .map(v -> v.getString("number") + ":" + v.getInt("scorefrom") + "-" + v.getInt("scoreto"))
                .sorted().collect(Collectors.joining(","));
    }

    @ParameterizedTest
    @ValueSource(strings = {"rsa_occurpossibility", "rsa_resulteffect"})
    void listSaveInsertsUpdatesAndDeletes(String entity) {
        DynamicObject kept = standard(entity, 0, 50);
        standard(entity, 50, 100);

        // 0–60 is new, the kept record moves to 60–100, and the 50–100 record is left out.
        List<String> messages = OperationRunner.run(entity + "edit", "save", list(entity, new long[]{0, 0, 60}, new long[]{kept.getLong("id"), 60, 100}));

        assertEquals(Collections.emptyList(), messages);
        // The result: the omitted record is deleted, the new row is inserted and the kept record
        // is renumbered N60.
        assertEquals("N0:0-60,N60:60-100", ranges(entity));
        // The updated record stays audited and enabled.
        assertEquals("C1", load(entity, kept).getString("status") + load(entity, kept).getString("enable"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"rsa_occurpossibility", "rsa_resulteffect"})
    void listSaveRefusals(String entity) {
        DynamicObject kept = standard(entity, 0, 50);
        DynamicObject referred = standard(entity, 50, 100);
        // A snapshot that shows later that no refusal changed the stored list.
        String before = ranges(entity);

        assertEquals(Collections.singletonList("分数范围需要从0开始。"),
                OperationRunner.run(entity + "edit", "save", list(entity, new long[]{0, 10, 60}, new long[]{0, 60, 100})));
        assertEquals(Collections.singletonList("分录行间的分数范围不连续，请调整分录行的分数范围。"),
                OperationRunner.run(entity + "edit", "save", list(entity, new long[]{0, 0, 60}, new long[]{0, 61, 100})));
        // Two bills in one run are each refused with their own message, in bill order.
        assertEquals(Arrays.asList("分数范围需要从0开始。", "分录行间的分数范围不连续，请调整分录行的分数范围。"),
                OperationRunner.run(entity + "edit", "save", list(entity, new long[]{0, 10, 60}), list(entity, new long[]{0, 0, 60}, new long[]{0, 61, 100})));

        String field = entity.equals("rsa_occurpossibility") ? "occurpossibility" : "resulteffect";
        save(row(record("rsa_levelevacriteria"), "entryentity", field, referred));
        // Keeping only 0–100 would delete the 50–100 record, which a criteria row refers to. This
        // refusal is thrown as a KDBizException instead of being returned as a message.
        KDBizException refused = assertThrows(KDBizException.class, () -> OperationRunner.run(entity + "edit", "save",
                list(entity, new long[]{kept.getLong("id"), 0, 100})));
        assertEquals(String.format("主键%s已被rsa_levelevacriteria（风险等级评估标准）引用，不允许删除", referred.getPkValue()), refused.getMessage());
        assertEquals(before, ranges(entity));
    }

    @Test
    void criteriaSaveRefusesOnlyTheSamePairTwice() {
        // Ids 1 and 23 read 123 when joined, and so do 12 and 3, so these two distinct pairs would
        // clash if a pair were checked as joined digits; they are accepted.
        DynamicObject occ1 = stored("rsa_occurpossibility", "id", 1L);
        DynamicObject occ12 = stored("rsa_occurpossibility", "id", 12L);
        DynamicObject result3 = stored("rsa_resulteffect", "id", 3L);
        DynamicObject result23 = stored("rsa_resulteffect", "id", 23L);
        DynamicObject criteria = row(row(record("rsa_levelevacriteria"), "entryentity", "occurpossibility", occ1, "resulteffect", result23),
                "entryentity", "occurpossibility", occ12, "resulteffect", result3);

        assertEquals(Collections.emptyList(), OperationRunner.run("rsa_levelevacriteria", "save", criteria));
        assertEquals(1, count("rsa_levelevacriteria"));

        // A third row repeats row 1's pair; the refused save leaves the stored record with its two
        // rows.
        row(criteria, "entryentity", "occurpossibility", occ1, "resulteffect", result23);
        assertEquals(Collections.singletonList("第1、3行的发生可能性标准+后果影响程度标准的组合重复，请修改后再保存。"),
                OperationRunner.run("rsa_levelevacriteria", "save", criteria));
        assertEquals(2, load("rsa_levelevacriteria", criteria).getDynamicObjectCollection("entryentity").size());

        // other pairs 1 with 3, which is new. Saved in one run with the refused criteria bill, it
        // is stored and raises the count to 2.
        DynamicObject other = row(record("rsa_levelevacriteria"), "entryentity", "occurpossibility", occ1, "resulteffect", result3);
        assertEquals(Collections.singletonList("第1、3行的发生可能性标准+后果影响程度标准的组合重复，请修改后再保存。"),
                OperationRunner.run("rsa_levelevacriteria", "save", criteria, other));
        assertEquals(2, count("rsa_levelevacriteria"));
    }

    @Test
    void riskLevelIsStoredAudited() {
        DynamicObject level = record("rsa_risklevel", "name", "高", "status", "A");

        OperationRunner.run("rsa_risklevel", "save", level);

        // A risk level saved in status A is stored in C.
        assertEquals("C", load("rsa_risklevel", level).getString("status"));
    }
}
