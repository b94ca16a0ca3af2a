// Floor algorithm of the interstitials ad units, in its plainest working form.
// getAdUnits() gives the units to load. decide(params) gives the next floor (USD CPM) of
// params.adUnitKey from params.history: the no-floor unit takes the dashboard floor; a unit starts
// at START_CPM, rises by RAISE after a fill, halves after a no-fill and waits (delay) before the
// next load; below MIN_CPM it gives no floor, and the unit loads at a zero floor. A fill at the zero
// floor (or with no floor) starts the unit again at START_CPM.
var START_CPM = 4.0, RAISE = 1.25, MIN_CPM = 0.5;
var AD_UNITS = {floorAdUnits: ["inter-floor-a", "inter-floor-b"], noFloorAdUnit: "inter-dashboard", hardFloorAdUnits: []};

function getAdUnits() {
    return AD_UNITS;
}

function decide(params) {
    if (params.adUnitKey === AD_UNITS.noFloorAdUnit) return {useDashboardFloor: true};
    var answered = params.history.requests.filter(function (r) { return r.success !== undefined && r.floor !== undefined; });
    if (answered.length === 0) return {adUnitCPM: START_CPM};
    var last = answered[answered.length - 1];
    if (last.success) return {adUnitCPM: last.floor > 0 ? last.floor * RAISE : START_CPM, delay: false};
    var lower = last.floor / 2;
    return lower < MIN_CPM ? {} : {adUnitCPM: lower, delay: true};
}
