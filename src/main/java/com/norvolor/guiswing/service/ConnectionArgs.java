/*
 * Holds the parameters of one connection, including its target environment and SSH settings. Its
 * Environment enum supplies each environment's display name and installs the matching look and
 * feel.
 */
package com.norvolor.guiswing.service;

import com.norvolor.guiswing.laf.DevelopmentLAF;
import com.norvolor.guiswing.laf.ProductionLAF;
import com.norvolor.guiswing.laf.UATClientLAF;
import com.norvolor.guiswing.laf.UATLAF;
import com.norvolor.guiswing.sound.AlertPlayer;

public record ConnectionArgs(String id, String url, ConnectionArgs.Environment env, boolean sshConnection, int sshPort, String keyFile) {

    public enum Environment {
        dev, uat, uat_off, uat_client, uat_mm, prod, prod_mm;

        @Override
        public String toString() {
            // A switch expression over the enum must cover every constant, so adding a constant
            // without a label here fails to compile.
            return switch (this) {
                case prod -> "Production";
                case prod_mm -> "Production MM";
                case uat -> "UAT";
                case uat_off -> "UAT Office";
                case uat_client -> "UAT Client";
                case uat_mm -> "UAT MM";
                case dev -> "Development";
            };
        }

        public void setLAF(AlertPlayer alertPlayer) {
            // prod and prod_mm share the production look; uat, uat_off and uat_mm share the UAT
            // look; uat_client and dev each have their own. A constant with no case installs
            // nothing.
            switch (this) {
                case prod:
                    ProductionLAF.setup();
                    break;
                case prod_mm:
                    ProductionLAF.setup();
                    break;
                case uat:
                    UATLAF.setup();
                    break;
                case uat_off:
                    UATLAF.setup();
                    break;
                case uat_client:
                    UATClientLAF.setup();
                    break;
                case uat_mm:
                    UATLAF.setup();
                    break;
                case dev:
                    DevelopmentLAF.setup();
                    break;
            }
        }
    }

}
