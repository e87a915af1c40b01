/*
 * The MRAID object an ad's page calls. Each call goes to the SDK as "mraid://" + JSON
 * ({functionName, args}) through the AdWebView's JavaScript interface, one at a time: the SDK
 * answers each with window.mraidbridge.nativeCallComplete. Booleans in args are sent as
 * "true"/"false". The SDK tells the page of changes through window.mraidbridge.
 */
(function () {
    var listeners = {ready: [], error: [], stateChange: [], sizeChange: [], viewableChange: []};
    var properties = {
        state: 'loading',
        placementType: 'inline',
        viewable: false,
        screenSize: {width: 0, height: 0},
        size: {width: 0, height: 0},
        supports: {},
        orientationProperties: {allowOrientationChange: true, forceOrientation: 'none'}
    };
    var useCustomClose = false;
    var queue = [];
    var waiting = false;

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, args);
        }
    }

    function sendNext() {
        if (!waiting && queue.length > 0) {
            waiting = true;
            window.vmaxNative.mraidCall('mraid://' + queue.shift());
        }
    }

    function call(functionName, args) {
        var sent = {};
        for (var key in args) {
            if (args.hasOwnProperty(key) && args[key] !== undefined) {
                sent[key] = typeof args[key] === 'boolean' ? String(args[key]) : args[key];
            }
        }
        queue.push(JSON.stringify({functionName: functionName, args: sent}));
        sendNext();
    }

    window.mraid = {
        getVersion: function () { return '2.0'; },
        getState: function () { return properties.state; },
        getPlacementType: function () { return properties.placementType; },
        isViewable: function () { return properties.viewable; },
        supports: function (feature) { return properties.supports[feature] === true; },
        getScreenSize: function () { return properties.screenSize; },
        addEventListener: function (event, listener) {
            if (listeners[event] && listeners[event].indexOf(listener) < 0) {
                listeners[event].push(listener);
            }
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            if (listener === undefined) {
                list.length = 0;
            } else if (list.indexOf(listener) >= 0) {
                list.splice(list.indexOf(listener), 1);
            }
        },
        close: function () { call('close', {}); },
        expand: function () {
            call('expand', {shouldUseCustomClose: useCustomClose,
                lockOrientation: !properties.orientationProperties.allowOrientationChange});
        },
        setResizeProperties: function (resizeProperties) { call('setResizeProperties', {resizeProperties: resizeProperties}); },
        resize: function () { call('resize', {}); },
        useCustomClose: function (flag) {
            useCustomClose = flag;
            call('usecustomclose', {shouldUseCustomClose: flag});
        },
        open: function (url) { call('open', {url: url}); },
        createCalendarEvent: function (event) {
            call('createCalendarEvent', {start: event.start, end: event.end, location: event.location,
                summary: event.summary, description: event.description});
        },
        playVideo: function (uri) { call('playVideo', {uri: uri}); },
        storePicture: function (uri) { call('storePicture', {uri: uri}); },
        setOrientationProperties: function (orientationProperties) {
            properties.orientationProperties = orientationProperties;
            call('setOrientationProperties', {orientationProperties: orientationProperties});
        },
        getOrientationProperties: function () {
            call('getOrientationProperties', {});
            return properties.orientationProperties;
        }
    };

    window.mraidbridge = {
        fireChangeEvent: function (changes) {
            for (var key in changes) {
                if (!changes.hasOwnProperty(key)) {
                    continue;
                }
                properties[key] = changes[key];
                if (key === 'state') {
                    fire('stateChange', [changes.state]);
                } else if (key === 'size') {
                    fire('sizeChange', [changes.size.width, changes.size.height]);
                } else if (key === 'viewable') {
                    fire('viewableChange', [changes.viewable]);
                }
            }
        },
        nativeCallComplete: function (command) {
            waiting = false;
            sendNext();
        },
        fireReadyEvent: function () { fire('ready', []); }
    };
}());
