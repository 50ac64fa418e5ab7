// Self-test SMS rules: list, add, edit (sends only the changed fields), run, delete.
var editing = null; // the rule being edited, null when adding

function msg(text, cls) { var o = byId('out'); o.className = cls || ''; o.textContent = text; }

function refresh() {
  api('/api/v1/getselftestsms').then(function (rules) {
    var tb = byId('rows');
    tb.textContent = '';
    rules.forEach(function (r) {
      var tr = row([r.id, r.description, r.number, r.cron, r.enabled ? 'yes' : 'no', r.pingHost]);
      var td = document.createElement('td');
      td.appendChild(button('Edit', function () { edit(r); }));
      td.appendChild(button('Run', function () {
        api('/api/v1/runselftestsms', { id: r.id }).then(function (x) { msg('Run #' + r.id + ': ' + x, 'ok'); }, showErr('out'));
      }));
      td.appendChild(button('Delete', function () {
        if (!confirm('Delete rule #' + r.id + '?')) return;
        api('/api/v1/delselftestsms', { id: r.id }).then(function () { msg('Deleted #' + r.id, 'ok'); reset(); refresh(); }, showErr('out'));
      }));
      tr.appendChild(td);
      tb.appendChild(tr);
    });
  }, showErr('out'));
}

function edit(r) {
  var e = byId('f').elements;
  editing = r;
  e.description.value = r.description || '';
  e.number.value = r.number;
  e.cron.value = r.cron;
  e.enabled.checked = r.enabled;
  e.pinghost.value = r.pingHost || '';
  byId('ftitle').textContent = 'Edit rule #' + r.id;
  byId('save').textContent = 'Save';
  byId('cancel').style.display = '';
}

function reset() {
  editing = null;
  byId('f').reset();
  byId('ftitle').textContent = 'Add a rule';
  byId('save').textContent = 'Add';
  byId('cancel').style.display = 'none';
}

byId('cancel').onclick = reset;

byId('f').onsubmit = function (ev) {
  ev.preventDefault();
  var e = this.elements;
  var v = {
    description: e.description.value, number: e.number.value, cron: e.cron.value,
    enabled: e.enabled.checked ? 'true' : 'false', pinghost: e.pinghost.value.trim()
  };
  if (!editing) {
    api('/api/v1/addselftestsms', v).then(function (id) { msg('Added #' + id, 'ok'); reset(); refresh(); }, showErr('out'));
    return;
  }
  var old = { description: editing.description || '', number: editing.number, cron: editing.cron,
    enabled: String(editing.enabled), pinghost: editing.pingHost || '' };
  var q = 'id=' + editing.id;
  for (var k in v) {
    // a changed field is sent even when empty (an emptied ping host clears it)
    if (v[k] !== old[k]) q += '&' + k + '=' + encodeURIComponent(v[k]);
  }
  var id = editing.id;
  api('/api/v1/setselftestsms?' + q).then(function () { msg('Saved #' + id, 'ok'); reset(); refresh(); }, showErr('out'));
};

refresh();
