// The app page's end of MainActivity's message port. Rendering PDF, EPUB, FB2 or DOCX is the
// vendor's web reader and is not here: a document shows its name, type and size, and the text
// of a text file or the picture of an image.
'use strict';
(() => {
  const $ = id => document.getElementById(id);
  const CHUNK = 49152;
  const waiting = new Map();
  let port = null;
  let nextId = 1;
  let open = null;
  let utterance = 0;
  let scrollTimer = 0;

  const show = text => { $('status').textContent = text; };
  const speechState = text => { $('speech-state').textContent = text; };

  // Requests are {id, command, args}; the reply carries replyTo with data or error.
  function request(command, args = {}) {
    return new Promise((resolve, reject) => {
      if (!port) return reject(new Error('Нет связи с приложением.'));
      const id = String(nextId++);
      waiting.set(id, { resolve, reject });
      port.postMessage(JSON.stringify({ id, command, args }));
    });
  }

  // Like request, but an error is shown.
  const call = (command, args) => request(command, args).catch(error => {
    show(error.message);
    throw error;
  });
  const quiet = promise => promise.catch(() => {});

  window.addEventListener('message', event => {
    if (event.data !== 'pdf369-native-ready' || !event.ports.length) return;
    port = event.ports[0];
    port.onmessage = message => receive(JSON.parse(message.data));
    quiet(call('hello').then(data => {
      $('version').textContent = 'Версия ' + data.version;
      $('update').textContent = data.updateLabel;
      $('update').hidden = !data.websiteUpdates;
    }));
  });

  function receive(message) {
    if ('replyTo' in message) {
      const pending = waiting.get(message.replyTo);
      waiting.delete(message.replyTo);
      if (!pending) return;
      if ('error' in message) pending.reject(new Error(message.error));
      else pending.resolve(message.data);
      return;
    }
    switch (message.type) {
      case 'import': importFile(message); break;
      case 'voices': listVoices(message.voices); break;
      case 'speech': speechState(message.event === 'end' ? 'Чтение закончено.' : 'Ошибка чтения.'); break;
      case 'print.finished': show('Печать закончена.'); break;
      case 'pause': speechState('Чтение остановлено.'); break;
    }
  }

  async function importFile(message) {
    try {
      const response = await fetch(message.url);
      if (!response.ok) throw new Error('Файл недоступен.');
      openDocument(message.name, message.mime, new Blob([await response.arrayBuffer()], { type: message.mime }));
    } catch (error) {
      show(error.message);
    } finally {
      quiet(call('import.done', { key: message.key }));
    }
  }

  function openDocument(name, type, blob) {
    closeDocument();
    const shown = { name, type: type || 'application/octet-stream', blob, url: URL.createObjectURL(blob) };
    open = shown;
    $('name').textContent = name;
    $('meta').textContent = shown.type + ' · ' + blob.size + ' байт';
    if (shown.type.startsWith('text/')) {
      blob.text().then(text => { if (open === shown) $('text').textContent = text; });
    }
    if (shown.type.startsWith('image/')) $('picture').src = shown.url;
    $('document').hidden = false;
    for (const id of ['save', 'print', 'close']) $(id).disabled = false;
  }

  function closeDocument() {
    if (!open) return false;
    URL.revokeObjectURL(open.url);
    open = null;
    $('text').textContent = '';
    $('picture').removeAttribute('src');
    $('document').hidden = true;
    for (const id of ['save', 'print', 'close']) $(id).disabled = true;
    return true;
  }

  function base64(bytes) {
    let text = '';
    for (let at = 0; at < bytes.length; at += 8192) {
      text += String.fromCharCode.apply(null, bytes.subarray(at, at + 8192));
    }
    return btoa(text);
  }

  // export.begin, export.chunk with sequence 0, 1, … and export.finish, which answers once the
  // save dialog has closed.
  async function save(name, blob) {
    const transfer = 't-' + Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 10);
    try {
      await request('export.begin', { transfer, name, bytes: blob.size });
      const bytes = new Uint8Array(await blob.arrayBuffer());
      for (let sequence = 0; sequence * CHUNK < bytes.length; sequence++) {
        const data = base64(bytes.subarray(sequence * CHUNK, (sequence + 1) * CHUNK));
        await request('export.chunk', { transfer, sequence, data });
      }
      const result = await request('export.finish', { transfer });
      show(result.saved ? 'Сохранено: ' + result.name : 'Сохранение отменено.');
    } catch (error) {
      show(error.message);
    }
  }

  function listVoices(voices) {
    const select = $('voice');
    const chosen = select.value;
    select.replaceChildren(...voices.map(voice => new Option(voice.name, voice.voiceURI)));
    if (voices.some(voice => voice.voiceURI === chosen)) select.value = chosen;
  }

  window.PDF369Android = {
    // A blob: download that the WebView handed back.
    downloadURL: async url => {
      try {
        const blob = await (await fetch(url)).blob();
        save(open && open.url === url ? open.name : 'PDF369-document.pdf', blob);
      } catch (error) {
        show(error.message);
      }
    },
    // Back closes what is open; false lets the app go to the background.
    back: () => closeDocument(),
  };

  $('files').addEventListener('change', () => {
    for (const file of $('files').files) openDocument(file.name, file.type, file);
    $('files').value = '';
  });
  $('save').onclick = () => open && save(open.name, open.blob);
  $('print').onclick = () => open && quiet(call('document.print', { name: open.name })
    .then(() => show('Окно печати открыто.')));
  $('close').onclick = closeDocument;
  $('update').onclick = () => quiet(call('updates.check'));
  $('theme').onclick = () => {
    const theme = document.body.dataset.theme === 'dark' ? 'light' : 'dark';
    quiet(call('appearance', { theme }).then(() => { document.body.dataset.theme = theme; }));
  };
  $('speak').onclick = () => {
    const text = ($('speech-text').value.trim() || $('text').textContent).slice(0, 4000);
    utterance++;
    quiet(call('speech.speak', { text, voice: $('voice').value, utterance: 'u' + utterance, rate: Number($('rate').value) })
      .then(() => speechState('Читаю…')));
  };
  $('pause').onclick = () => quiet(call('speech.pause').then(() => speechState('Пауза.')));
  $('resume').onclick = () => quiet(call('speech.resume').then(() => speechState('Читаю…')));
  $('stop').onclick = () => quiet(call('speech.cancel').then(() => speechState('')));
  $('voices').onclick = () => quiet(call('speech.settings'));

  // The screen stays on while the page scrolls.
  addEventListener('scroll', () => {
    if (!scrollTimer) quiet(request('awake', { active: true }));
    clearTimeout(scrollTimer);
    scrollTimer = setTimeout(() => {
      scrollTimer = 0;
      quiet(request('awake', { active: false }));
    }, 1500);
  }, { passive: true });
})();
