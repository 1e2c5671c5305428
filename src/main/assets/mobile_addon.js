// Mobile add-on, inlined by the app before </body>: the save result and the Main/Beta channel switch.
(function () {
  var nav = document.querySelector('nav'), status = document.createElement('span'), sel = document.createElement('select');
  status.id = 'pocketStatus';
  window.pocketSaved = function (ok, name) { status.textContent = (ok ? 'Saved ' : 'Not saved: ') + name; };
  sel.add(new Option('Main', 'main')); sel.add(new Option('Beta', 'beta'));
  sel.value = PocketBridge.getChannel();
  sel.onchange = function () { PocketBridge.setChannel(sel.value); };
  nav.appendChild(sel); nav.appendChild(status);
})();
