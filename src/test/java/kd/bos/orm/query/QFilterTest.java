package kd.bos.orm.query;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.TestInputs;

/** The BOM query builds its filter once and refills the set it holds for each level. */
public class QFilterTest {

    private static int count(QFilter filter) {
        int n = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet("QFilterTest", "bd_material", "id", new QFilter[]{filter}, null)) {
            for (Object row : ds) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void seesElementsAddedAfterItWasBuilt() {
        TestInputs.runner(TestInputs.example(), false).start();
        Set<Long> ids = new HashSet<>();
        QFilter filter = new QFilter("id", "in", ids);
        assertEquals(0, count(filter));
        ids.add(1001L);
        ids.add(1003L);
        assertEquals(2, count(filter));
        assertEquals(2, count(QFilter.fromSerializedString(filter.toSerializedString())));
    }
}
