// Converters for the DSYSINIT MAC filter that dsysinit/JsConfigConverter.kt runs: the router's
// Device.Firewall. tree becomes the app's native {Rules: [...]}, and two native configs give back
// the ConfigDifference that ApplyDifference sends.
var jsModules = {
    converters: {
        macfilter: {
            dsysinitToNative: {
                config: function (input) {
                    var root = input.config || {};
                    var firewall = (root.Device && root.Device.Firewall) || root.Firewall || root;
                    var filter = firewall.MACFilter || {};
                    var rules = Object.keys(filter)
                        .filter(function (key) { return /^\d+$/.test(key); })
                        .sort(function (a, b) { return a - b; })
                        .map(function (key) {
                            var rule = filter[key];
                            return {Instance: Number(key), MACAddress: rule.MACAddress, Action: rule.Action,
                                Name: rule.Name, Enable: rule.Enable};
                        });
                    return {Rules: rules};
                }
            }
        }
    },
    funcs: {
        // attrs is the ParameterList of Device.Firewall.'s attributes; the diff needs only the rules.
        macfilterDsysinitDiffConfig: function (oldConfig, newConfig, attrs) {
            var next = oldConfig.Rules.reduce(function (max, rule) { return Math.max(max, rule.Instance); }, 0) + 1;
            var changes = {};
            newConfig.Rules.forEach(function (rule) {
                var old = oldConfig.Rules.filter(function (r) { return r.Instance === rule.Instance; })[0];
                var diff = {};
                ['MACAddress', 'Action', 'Name', 'Enable'].forEach(function (key) {
                    if (!old || old[key] !== rule[key]) {
                        diff[key] = rule[key];
                    }
                });
                if (Object.keys(diff).length > 0) {
                    changes[String(rule.Instance || next++)] = diff;
                }
            });
            return {Device: {Firewall: {MACFilter: changes}}};
        }
    }
};
