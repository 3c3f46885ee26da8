/*
 * Truncates a double toward zero at five decimals and writes a list as one string of flow-style
 * YAML documents.
 */
package com.norvolor.guiswing.util;

import java.util.List;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public interface Utils {
    static double to6dp(double in) {
        // Casts to int to drop the extra digits, so 1.2345678 becomes 123456 and then 1.23456.
        return (int) (100000.0 * in) / 100000.0;
    }


    static String dumpToYaml(List<?> list, Class<?> classTag) {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        dumperOptions.setSplitLines(false);
        dumperOptions.setCanonical(false);
        dumperOptions.setPrettyFlow(false);
        dumperOptions.setExplicitStart(true);

        org.yaml.snakeyaml.representer.Representer representer = new org.yaml.snakeyaml.representer.Representer(dumperOptions);
        // Makes classTag objects print as plain maps with no class tag.
        representer.addClassTag(classTag, org.yaml.snakeyaml.nodes.Tag.MAP);

        Yaml yaml = new Yaml(representer, dumperOptions);
        // Each element becomes its own document, opened by "---".
        return yaml.dumpAll(list.iterator());
    }
}
